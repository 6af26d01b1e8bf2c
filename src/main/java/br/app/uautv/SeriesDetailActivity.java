/*
 * Shows the episodes of one series. On start it shows a spinner and, on a single background
 * thread, loads the config (or the cached one when loading throws) and builds an `Xtream` client
 * from its `m3uUrl` to fetch the episodes for the `series_id` extra. The result is posted to the
 * main thread, where `build` replaces the spinner with a header and either a list or an empty
 * message. `eps` is written by `build` and read by the adapter and `openPlayer`, so list positions
 * and player indices refer to the same order.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.app.uautv.data.Config;
import br.app.uautv.data.Repo;
import br.app.uautv.data.Xtream;
import br.app.uautv.model.Channel;
import br.app.uautv.model.Episode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SeriesDetailActivity extends Activity {
    /**
     * Load work runs on this single thread, and `onDestroy` shuts it down with `shutdownNow`.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the UI thread, so results from `io` are posted through this
     * main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    /**
     * Starts empty so the adapter has a list before the first `build` replaces it.
     */
    private List<Episode> eps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.TRANSPARENT); root.setPadding(dp(40), dp(26), dp(40), dp(14));
        // A centred spinner is the placeholder until `build` clears `root`.
        root.setGravity(Gravity.CENTER); root.addView(new ProgressBar(this)); setContentView(UI.wrap(this, root));
        String id = getIntent().getStringExtra("series_id"), title = getIntent().getStringExtra("series_name");
        // A missing `series_name` extra falls back to a fixed default title.
        load(id, title == null ? "Série" : title);
    }

    private void load(String id, String title) {
        io.execute(() -> {
            // Either call may yield null, which is handled on the next line by skipping the client
            // entirely.
            Config cfg; try { cfg = Repo.loadConfig(this); } catch (Exception e) { cfg = Repo.cachedConfig(this); }
            Xtream x = cfg == null ? null : new Xtream(cfg.m3uUrl);
            List<Episode> out = new ArrayList<>();
            // An invalid client or any exception from `episodes` leaves `out` empty, so the screen
            // shows the empty message instead of failing.
            if (x != null && x.valid) try { out = x.episodes(id); } catch (Exception ignored) {}
            // The lambda below needs an effectively final reference, and `out` is reassigned
            // above.
            final List<Episode> fin = out;
            post(() -> build(title, fin));
        });
    }

    private void build(String title, List<Episode> list) {
        // Removing all views drops the spinner, and switching to top gravity lets the header sit
        // at the top instead of the centre.
        eps = list; root.removeAllViews(); root.setGravity(Gravity.TOP);
        root.addView(UI.header(this, title), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (list.isEmpty()) {
            TextView none = label("Nenhum episódio disponível.", 18, 0xFFFFFFFF);
            // Returning here skips the list, so `openPlayer` cannot be reached with an empty
            // `eps`.
            none.setPadding(0, dp(24), 0, 0); root.addView(none); return;
        }
        ListView lv = new ListView(this); lv.setDivider(null);
        lv.setAdapter(new EpAdapter()); lv.setOnItemClickListener((p, v, i, id) -> openPlayer(i));
        Nav.setup(lv); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The header's back chip is not focusable, so the list takes initial D-pad focus.
        lp.topMargin = dp(10); root.addView(lv, lp); lv.requestFocus();
    }

    private void openPlayer(int i) {
        List<Channel> chs = new ArrayList<>();
        // Every episode is converted, not just the clicked one, and order is preserved, so index
        // `i` still points at the clicked episode.
        for (Episode e : eps) chs.add(new Channel("", e.title, "", "", e.url));
        // These static fields hand the list to the player and replace any previous guide map with
        // an empty one.
        PlayerActivity.CHANNELS = chs; PlayerActivity.EPG = Collections.emptyMap();
        Intent it = new Intent(this, PlayerActivity.class); it.putExtra("index", i); it.putExtra("vod", true); startActivity(it);
    }

    private final class EpAdapter extends BaseAdapter {
        public int getCount() { return eps.size(); }
        public Object getItem(int i) { return eps.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * The recycled view `v` is ignored and a new row is built on each call. For season 2 and
         * title "Piloto" the text is "T2  Piloto"; a season of 0 or less shows just the title.
         */
        public View getView(int i, View v, ViewGroup p) {
            Episode e = eps.get(i);
            String rel = e.season > 0 ? "T" + e.season + "  " : "";
            TextView t = label(rel + e.title, 16, 0xFFFFFFFF); t.setPadding(dp(16), dp(13), dp(16), dp(13));
            t.setBackgroundResource(R.drawable.row_bg); return t;
        }
    }

    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); return t;
    }
    private void post(Runnable r) { main.post(r); }
    /**
     * Converts dp to pixels; at density 1.5, 40 becomes 60.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Interrupts a running load and drops any queued one.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
