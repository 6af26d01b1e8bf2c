/*
 * Shows the film catalogue in two stages: a single background thread first fetches the
 * configuration and the category list, then build() replaces the loading view with a category list
 * and a poster grid. Selecting a category with the D-pad (debounced) or clicking it calls
 * loadCategory, which fetches that category's films on the same thread and hands them back through
 * post(). reqSeq drops answers from loads that were overtaken. The lists read by the adapters,
 * cats and items, are only replaced on the main thread, and clicking a poster hands the current
 * items to PlayerActivity. onDestroy shuts the executor down, which stops queued work.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.app.uautv.data.Config;
import br.app.uautv.data.ImageLoader;
import br.app.uautv.data.Repo;
import br.app.uautv.data.Xtream;
import br.app.uautv.model.Cat;
import br.app.uautv.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Filmes (VOD): categorias à esquerda, capas à direita; um filme abre o player em modo VOD. */
public class MoviesActivity extends Activity {
    /**
     * One thread runs the config and category fetches one at a time in the order they were
     * submitted, so a quick series of loads is queued rather than run in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout root;
    private ListView sideList;
    private GridView grid;
    private PosterAdapter adapter;
    /**
     * Assigned on the executor thread inside load(); loadCategory is first reached through the
     * post at the end of load, so a category fetch never runs before it is set.
     */
    private Xtream xt;
    private List<Cat> cats = new ArrayList<>();
    private List<Channel> items = new ArrayList<>();
    /**
     * Increased per category load. A result is applied only if no newer load has started since, so
     * a late answer cannot replace the grid of the current category.
     */
    private volatile int reqSeq;
    /**
     * Position last passed to loadCategory, -1 before the first load; CatAdapter compares rows
     * against it to mark the open category.
     */
    private int openIndex = -1;
    /**
     * The one delayed load scheduled by selectDelayed, kept so that both a newer selection and a
     * click can cancel it.
     */
    private Runnable pendingSel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setPadding(dp(40), dp(26), dp(40), dp(14));
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(this));
        TextView tv = label("Filmes — carregando…", 18, 0xFFB5C3DC);
        tv.setPadding(0, dp(16), 0, 0);
        root.addView(tv);
        setContentView(UI.wrap(this, root));
        load();
    }

    private void load() {
        io.execute(() -> {
            Config cfg;
            // A failed fetch falls back to the cached config; cfg is null only when neither source
            // has one, and then the no-connection message ends the loading.
            try { cfg = Repo.loadConfig(this); } catch (Exception e) { cfg = Repo.cachedConfig(this); }
            if (cfg == null) { post(() -> msg("Sem conexão com o servidor.")); return; }
            xt = new Xtream(cfg.m3uUrl);
            // The Xtream client is built from the playlist URL, and when its valid flag is false
            // the screen stops with a message instead of showing empty lists.
            if (!xt.valid) { post(() -> msg("Esta lista não suporta Filmes.")); return; }
            final List<Cat> cs;
            // A failed request shows an error. A successful but empty answer gets its own message
            // below.
            try { cs = xt.vodCategories(); } catch (Exception e) {
                post(() -> msg("Falha ao carregar Filmes.")); return;
            }
            if (cs.isEmpty()) { post(() -> msg("Nenhuma categoria de Filmes.")); return; }
            // Categories are set before build() so the side list adapter has data. The first
            // category is then loaded.
            post(() -> { cats = cs; build(); loadCategory(0); });
        });
    }

    private void build() {
        root.removeAllViews();
        // The loading layout was centred; TOP gravity keeps the header at the top once the real
        // content replaces it.
        root.setGravity(Gravity.TOP);
        root.addView(UI.header(this, "Filmes"), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        sp.topMargin = dp(10);

        sideList = new ListView(this);
        sideList.setDivider(null);
        sideList.setAdapter(new CatAdapter());
        sideList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectDelayed(pos); }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        sideList.setOnItemClickListener((p, v, pos, id) -> {
            // A click loads immediately, so the delayed load for the same row is cancelled to
            // avoid a duplicate fetch.
            if (pendingSel != null) main.removeCallbacks(pendingSel);
            loadCategory(pos);
            grid.requestFocus();
        });
        Nav.setup(sideList);
        // The side list gets a larger share on compact screens, against the grid's 3.2.
        split.addView(sideList, new LinearLayout.LayoutParams(0, MATCH_PARENT, UI.compact(this) ? 1.35f : 1f));

        grid = new GridView(this);
        int cols = UI.posterColumns(this);
        grid.setNumColumns(cols);
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(14));
        grid.setPadding(dp(14), 0, 0, dp(10));
        // Lets cells draw into the padding while scrolling instead of being cut at its edge.
        grid.setClipToPadding(false);
        // The grid's own highlight is hidden. Each cell carries the row_bg background instead.
        grid.setSelector(android.R.color.transparent);
        adapter = new PosterAdapter();
        grid.setAdapter(adapter);
        // pos indexes the current items list, which is replaced only on the main thread.
        grid.setOnItemClickListener((p, v, pos, id) -> openPlayer(pos));
        // Key navigation is given the same column count as the grid, so row moves line up with the
        // layout.
        Nav.setup(grid, cols);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 3.2f);
        gp.leftMargin = dp(14);
        split.addView(grid, gp);

        root.addView(split, sp);
        // Initial focus goes to the category list, where D-pad selection changes reach
        // selectDelayed.
        sideList.requestFocus();
    }

    /**
     * Debounce for D-pad scrolling. Each selection cancels the previous pending load, and only a
     * category kept selected for 320 ms is fetched.
     */
    private void selectDelayed(final int pos) {
        if (pendingSel != null) main.removeCallbacks(pendingSel);
        pendingSel = () -> loadCategory(pos);
        main.postDelayed(pendingSel, 320);
    }

    private void loadCategory(final int pos) {
        openIndex = pos;
        // The side list is redrawn first so its open-row mark follows openIndex, even when pos is
        // out of range and nothing is fetched.
        if (sideList != null) ((BaseAdapter) sideList.getAdapter()).notifyDataSetChanged();
        // A load still queued when the screen closed stops here: the executor is shut down.
        if (pos < 0 || pos >= cats.size() || io.isShutdown()) return;
        // Example: clicking category 2 and then category 3 gives seq 1 and 2. If the answer for 2
        // arrives last, its seq 1 no longer equals reqSeq 2, so it is dropped.
        final int seq = ++reqSeq;
        final String cid = cats.get(pos).id;
        io.execute(() -> {
            List<Channel> l;
            // A failed request leaves the grid empty and says so, unlike a category without films.
            try { l = xt.vod(cid); } catch (Exception e) { l = new ArrayList<>();
                // The toast appears only while this load is still the latest. The empty list then
                // goes through the same check below and clears the grid.
                post(() -> { if (seq == reqSeq) Toast.makeText(this, "Falha ao carregar Filmes.", Toast.LENGTH_SHORT).show(); }); }
            final List<Channel> result = l;
            post(() -> {
                if (seq != reqSeq) return;
                items = result;
                if (adapter != null) adapter.notifyDataSetChanged();
                // After switching category the grid scrolls back to the first poster.
                if (grid != null) grid.setSelection(0);
            });
        });
    }

    /** The player gets the films of the open category, with no guide, at the clicked one. */
    private void openPlayer(int pos) {
        // Static hand-off: the player copies CHANNELS in onCreate, so it must be set before
        // startActivity, and pos indexes this same list. EPG is reset so no guide from an earlier
        // screen stays in the static field.
        PlayerActivity.CHANNELS = items;
        PlayerActivity.EPG = Collections.emptyMap();
        Intent it = new Intent(this, PlayerActivity.class);
        // The player clamps index to its list range, and the "vod" flag gives it seek and pause
        // controls and a name-only info bar.
        it.putExtra("index", pos);
        it.putExtra("vod", true);
        startActivity(it);
    }

    private final class CatAdapter extends BaseAdapter {
        public int getCount() { return cats.size(); }
        public Object getItem(int i) { return cats.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * A new TextView is built for every call and cv is never reused, so a row cannot carry the
         * selected state of another position.
         */
        public View getView(int pos, View cv, ViewGroup p) {
            TextView t = label(UI.catName(cats.get(pos).name), 16, 0xFFFFFFFF);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setPadding(dp(14), dp(13), dp(12), dp(13));
            t.setBackgroundResource(R.drawable.row_bg);
            boolean touch = sideList != null && sideList.isInTouchMode();
            // Marks the opened category only in touch mode. Key navigation shows the list's own
            // selection.
            t.setSelected(touch && pos == openIndex);
            return t;
        }
    }

    private final class PosterAdapter extends BaseAdapter {
        public int getCount() { return items.size(); }
        public Object getItem(int i) { return items.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Likewise a fresh cell is built each time and the poster is requested from ImageLoader
         * again, with the placeholder shown until it arrives.
         */
        public View getView(int pos, View cv, ViewGroup p) {
            Channel s = items.get(pos);
            LinearLayout cell = new LinearLayout(MoviesActivity.this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(dp(6), dp(6), dp(6), dp(6));
            cell.setBackgroundResource(R.drawable.row_bg);
            ImageView img = new UI.Poster(MoviesActivity.this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            UI.round(img, 10);
            cell.addView(img, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // ic_movies is the placeholder for a missing or not-yet-loaded poster.
            ImageLoader.load(s.logo, img, R.drawable.ic_movies);
            TextView name = label(s.name, 12, 0xFFE6ECF5);
            name.setMaxLines(2);
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, dp(6), 0, 0);
            cell.addView(name);
            return cell;
        }
    }

    /**
     * Replaces whatever root holds, whether the spinner or the whole split view, with one centred
     * text; each call site then stops loading.
     */
    private void msg(String s) {
        root.removeAllViews();
        root.setGravity(Gravity.CENTER);
        TextView t = label(s, 20, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        root.addView(t);
    }

    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sp);
        return t;
    }

    /**
     * Everything the executor produces comes back through here, because views and the lists read
     * by the adapters are touched only on the main thread.
     */
    private void post(Runnable r) { main.post(r); }

    /**
     * Converts dp to pixels with the display density, rounded: 40 dp at density 1.5 gives 60 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Interrupts a category fetch that is still running.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
