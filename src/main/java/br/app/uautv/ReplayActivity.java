/*
 * Shows a loading screen, then on one background thread reads the config, falling back to the
 * cached copy, builds an Xtream client from its m3u URL and keeps only the channels whose archive
 * flag is set. On the main thread it then swaps in two panes: channels on the left and, on the
 * right, the open channel's programs that have already started, newest first. Moving the selection
 * loads a channel after a 320 ms pause, while a click loads it at once; a sequence number drops
 * results of superseded requests. Choosing a program builds a timeshift URL and hands
 * PlayerActivity a one-item channel list through its static fields.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.app.uautv.data.Config;
import br.app.uautv.data.Repo;
import br.app.uautv.data.Xtream;
import br.app.uautv.model.Channel;
import br.app.uautv.model.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Replay (catch-up): lista canais com acervo e, ao escolher um, os programas já exibidos;
 *  tocar um programa inicia o timeshift via PlayerActivity em modo VOD. */
public class ReplayActivity extends Activity {
    /**
     * One worker thread, so the config, channel and guide requests run one at a time in the order
     * they were submitted; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Formats each program's start time, for example "05/03 21:30". It is only used from
     * ProgAdapter on the main thread.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("dd/MM HH:mm", Locale.US);

    private LinearLayout root;
    private ListView sideList, progList;
    private ProgAdapter progAdapter;
    private Xtream xt;
    private List<Channel> chans = new ArrayList<>();
    private List<Program> progs = new ArrayList<>();
    /**
     * Raised by each channel load; a result is applied only while its captured copy still equals
     * this value, so only the latest request fills the list.
     */
    private volatile int reqSeq;
    /**
     * Position of the channel whose programs are shown, or -1 before the first load; rows use it
     * for their selected look in touch mode.
     */
    private int openIndex = -1;
    /**
     * The delayed load queued by the latest selection move, kept so that a newer move or a click
     * can cancel it.
     */
    private Runnable pendingSel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.TRANSPARENT); root.setPadding(dp(40), dp(26), dp(40), dp(14));
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(this));
        TextView tv = label("Replay — carregando…", 18, 0xFFB5C3DC); tv.setPadding(0, dp(16), 0, 0);
        root.addView(tv);
        // This loading view lasts until build() or msg() clears root and replaces it.
        setContentView(UI.wrap(this, root));
        load();
    }

    private void load() {
        io.execute(() -> {
            Config cfg;
            // The cached config is used only when fetching fails; if neither source gives one, the
            // screen shows the no-connection message.
            try { cfg = Repo.loadConfig(this); } catch (Exception e) { cfg = Repo.cachedConfig(this); }
            if (cfg == null) { post(() -> msg("Sem conexão com o servidor.")); return; }
            xt = new Xtream(cfg.m3uUrl);
            if (!xt.valid) { post(() -> msg("Esta lista não suporta Replay.")); return; }
            List<Channel> all;
            // A failed channel request is treated as an empty list, so it ends in the "no channel
            // with Replay" message.
            try { all = Repo.loadChannels(this, cfg.m3uUrl); } catch (Exception e) { all = new ArrayList<>(); }
            List<Channel> arc = new ArrayList<>();
            for (Channel c : all) if (c.archive) arc.add(c);
            if (arc.isEmpty()) { post(() -> msg("Nenhum canal com Replay disponível nesta lista.")); return; }
            // The channel list is assigned here on the main thread, before build(), because the
            // adapters read chans from this thread; the first channel is then opened.
            post(() -> { chans = arc; build(); loadChannel(0); });
        });
    }

    private void build() {
        root.removeAllViews(); root.setGravity(Gravity.TOP);
        root.addView(UI.header(this, "Replay"), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout split = new LinearLayout(this); split.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); sp.topMargin = dp(10);

        sideList = new ListView(this); sideList.setDivider(null); sideList.setAdapter(new ChanAdapter());
        sideList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Debounce: each selection change cancels the pending load and queues a new one
                // 320 ms later, so moving through several channels with the D-pad fetches only the
                // one where it stops.
                if (pendingSel != null) main.removeCallbacks(pendingSel);
                pendingSel = () -> loadChannel(pos);
                main.postDelayed(pendingSel, 320);
            }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        sideList.setOnItemClickListener((p, v, pos, id) -> {
            if (pendingSel != null) main.removeCallbacks(pendingSel);
            // A click skips the delay, loads at once and moves focus to the program list.
            loadChannel(pos); progList.requestFocus();
        });
        Nav.setup(sideList);
        split.addView(sideList, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

        progList = new ListView(this); progList.setDivider(null);
        progAdapter = new ProgAdapter(); progList.setAdapter(progAdapter);
        progList.setOnItemClickListener((p, v, pos, id) -> playProgram(pos));
        Nav.setup(progList);
        // With weights 1 and 2.4 the program pane takes about 2.4/3.4, roughly 71%, of the width
        // before margins.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 2.4f); pp.leftMargin = dp(16);
        split.addView(progList, pp);

        root.addView(split, sp);
        sideList.requestFocus();
    }

    private void loadChannel(final int pos) {
        openIndex = pos;
        // Rows are redrawn before the bounds check, so even an out-of-range position updates which
        // row shows as open.
        if (sideList != null) ((BaseAdapter) sideList.getAdapter()).notifyDataSetChanged();
        // A load still queued when the screen closed stops here: the executor is shut down.
        if (pos < 0 || pos >= chans.size() || io.isShutdown()) return;
        final int seq = ++reqSeq;
        final Channel c = chans.get(pos);
        io.execute(() -> {
            List<Program> all;
            try { all = xt.epg(c.streamId); } catch (Exception e) { all = new ArrayList<>(); }
            // The current time is read once, so every program is compared with the same instant; a
            // program that has started but not yet ended is kept.
            long now = System.currentTimeMillis();
            List<Program> past = new ArrayList<>();
            for (Program p : all) if (p.startMs <= now) past.add(p);          // só programas já exibidos
            Collections.sort(past, (a, b) -> Long.compare(b.startMs, a.startMs));   // mais recentes primeiro
            post(() -> {
                // A newer loadChannel has run since this request was made. For example, the result
                // of request 3 arriving after request 4 was issued is dropped.
                if (seq != reqSeq) return;
                progs = past;
                if (progAdapter != null) progAdapter.notifyDataSetChanged();
            });
        });
    }

    private void playProgram(int pos) {
        if (pos < 0 || pos >= progs.size()) return;
        Program p = progs.get(pos);
        // Duration in whole minutes, at least 1. A program from 20:00 to 20:45 gives 2,700,000 /
        // 60000 = 45; one shorter than a minute, or with its stop before its start, gives 1.
        long mins = Math.max(1, (p.stopMs - p.startMs) / 60000L);
        String url = xt.timeshiftUrl(p.channelId, p.startMs, (int) mins);
        List<Channel> one = new ArrayList<>();
        one.add(new Channel("", p.title, "", "", url));
        // PlayerActivity reads its list and guide from these static fields, so they are set before
        // startActivity. The list holds only this program, hence index 0, and the guide is empty.
        PlayerActivity.CHANNELS = one;
        PlayerActivity.EPG = Collections.emptyMap();
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("index", 0);
        it.putExtra("vod", true);
        startActivity(it);
    }

    /**
     * Both adapters build a new view on every call and ignore the recycled one passed in.
     */
    private final class ChanAdapter extends BaseAdapter {
        public int getCount() { return chans.size(); }
        public Object getItem(int i) { return chans.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int pos, View cv, ViewGroup p) {
            TextView t = label(chans.get(pos).name, 16, 0xFFFFFFFF);
            t.setEllipsize(TextUtils.TruncateAt.END); t.setSingleLine(true);
            t.setPadding(dp(14), dp(13), dp(12), dp(13)); t.setBackgroundResource(R.drawable.row_bg);
            // In touch mode a list keeps no selection of its own, so the open channel is marked
            // with setSelected; with a D-pad the list's focus already marks the current row.
            boolean touch = sideList != null && sideList.isInTouchMode();
            t.setSelected(touch && pos == openIndex);
            return t;
        }
    }

    private final class ProgAdapter extends BaseAdapter {
        public int getCount() { return progs.size(); }
        public Object getItem(int i) { return progs.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int pos, View cv, ViewGroup p) {
            Program pr = progs.get(pos);
            LinearLayout row = new LinearLayout(ReplayActivity.this); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(16), dp(11), dp(16), dp(11)); row.setBackgroundResource(R.drawable.row_bg);
            row.addView(label(pr.title, 16, 0xFFFFFFFF));
            row.addView(label(hm.format(new Date(pr.startMs)), 12, 0xFFB5C3DC));
            return row;
        }
    }

    /**
     * Replaces the whole screen with a centred message; used when loading cannot go on.
     */
    private void msg(String s) {
        root.removeAllViews(); root.setGravity(Gravity.CENTER);
        TextView t = label(s, 20, 0xFFFFFFFF); t.setGravity(Gravity.CENTER); root.addView(t);
    }
    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(sp); return t;
    }
    /**
     * Background tasks reach views only through this post to the main looper.
     */
    private void post(Runnable r) { main.post(r); }
    /**
     * Converts dp to pixels; for example, 40 at density 2.0 gives 80.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * shutdownNow interrupts the running task and drops queued ones; later loadChannel calls then
     * stop at the isShutdown check.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
