/*
 * Shows the device's MAC and Key, the steps to register a playlist on a site, and the playlists
 * already registered, refreshing them from the server. onCreate builds two side-by-side panels,
 * fills them from a cached Config, then calls refresh. refresh loads a Config on one background
 * thread and hands it to show on the main thread through the ui Handler. While no playlist has
 * arrived, the poll runnable re-runs refresh every ten seconds, but only between onResume and
 * onPause. Picking a playlist stores it through Repo; in activation mode this, or a reply that
 * already has a selected playlist, opens MenuActivity.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.app.uautv.data.Config;
import br.app.uautv.data.DeviceId;
import br.app.uautv.data.Repo;
import br.app.uautv.model.Playlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Mostra o MAC e a Key do aparelho, o caminho para cadastrar uma lista no site
// e as listas ja cadastradas.
public class DeviceActivity extends Activity {

    /**
     * Intent extra read in onCreate; when it is absent the screen runs outside activation mode.
     */
    public static final String EXTRA_ACTIVATION = "activation";

    // Aberta na ativacao: escolher a lista leva ao menu; fora dela, a tela so fecha.
    private boolean activation;

    /**
     * One worker thread, so loads never run in parallel; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts load results and the poll back to the main thread, where all views and the fields
     * below are read and written.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView macView;
    private TextView keyView;
    private TextView siteView;
    private TextView status;
    private TextView empty;
    private ListView listView;

    /**
     * Copy of the playlists from the last Config shown; the adapter and the click listener read
     * positions from it, so it must only change together with notifyDataSetChanged.
     */
    private final List<Playlist> lists = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Id of the playlist in use, or 0 when the Config has none selected; each row compares against
     * it to draw its marker.
     */
    private long selectedId;

    /**
     * True while a load is queued or running; set and cleared only on the main thread, it makes
     * extra refresh calls return at once.
     */
    private boolean loading;
    /**
     * Set in onResume and cleared in onPause, so the poll does nothing while the screen is hidden.
     */
    private boolean resumed;

    // Site sem barra no fim.
    private String siteBase = "https://lists-portal.example";
    /**
     * Bare host shown in the steps and in the openSite fallback toast; replaced by the server's
     * host in show.
     */
    private String siteHost = defaultHost();

    private static final long POLL_MS = 10_000;
    /**
     * Quiet refresh, with no "Atualizando" text; it is skipped when hidden or once a list exists,
     * and refresh itself reschedules it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (resumed && lists.isEmpty()) refresh(false);
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        activation = getIntent().getBooleanExtra(EXTRA_ACTIVATION, false);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(40), dp(26), dp(40), dp(22));

        String title = activation ? "Ative seu aparelho" : "Minhas listas";
        page.addView(UI.header(this, title), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bodyLp =
            new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        bodyLp.topMargin = dp(16);
        page.addView(body, bodyLp);
        body.addView(devicePanel(), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        body.addView(new View(this), new LinearLayout.LayoutParams(dp(20), 1));
        body.addView(listPanel(), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

        setContentView(UI.wrap(this, page));

        // The device's own MAC is shown at once; show may later replace it with the server's
        // value.
        macView.setText(pretty(DeviceId.mac(this)));

        // The cached Config fills Key, steps and lists before any network call, so the screen is
        // not blank while the first load runs.
        Config cached = Repo.cachedConfig(this);
        if (cached != null) show(cached);
        refresh(true);
    }

    /* ---------------- Painel do aparelho ---------------- */

    private View devicePanel() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(28), dp(22), dp(28), dp(22));

        // The Key starts as a row of dots until a Config brings a non-empty key.
        macView = idRow(box, "MAC", 0xFFFFFFFF, 0.02f);
        keyView = idRow(box, "Key", UI.ACCENT2, 0.12f);
        keyView.setText("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");

        TextView how = label("Para adicionar sua lista:", 16, UI.TEXT, true);
        how.setPadding(0, dp(18), 0, 0);
        box.addView(how);

        siteView = label("", 14, UI.MUTED, false);
        siteView.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams siteLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        siteLp.topMargin = dp(6);
        box.addView(siteView, siteLp);
        setSteps(defaultHost());

        TextView open = UI.chip(this, "Abrir o site  ↗", this::openSite);
        LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        openLp.topMargin = dp(12);
        box.addView(open, openLp);

        // Quadro com rolagem para o conteudo que nao couber na altura.
        ScrollView pane = new ScrollView(this);
        pane.setBackground(UI.panel(this));
        pane.setFillViewport(true);
        pane.addView(box, new ScrollView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return pane;
    }

    /**
     * Builds a row of tag, value and Copiar chip and returns the value view so callers can fill it
     * later; the chip reads the text at click time, so it copies whatever is shown then.
     */
    private TextView idRow(LinearLayout parent, String tag, int color, float spacing) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));

        TextView t = label(tag, 13, UI.MUTED, true);
        t.setWidth(dp(44));
        row.addView(t);

        TextView value = label("", 21, color, true);
        value.setLetterSpacing(spacing);
        value.setSingleLine(true);
        row.addView(value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        row.addView(UI.chip(this, "Copiar", () -> copy(tag, value.getText().toString())));

        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return value;
    }

    private void copy(String label, String value) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // O texto provisorio de pontos nao e copiado.
        if (cm == null || value.isEmpty() || value.startsWith("·")) return;
        cm.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(this, label + " copiado", Toast.LENGTH_SHORT).show();
    }

    private void openSite() {
        // Manda o MAC junto na URL.
        String url = siteBase + "/dispositivo?mac=" + DeviceId.mac(this);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Abra " + siteHost + " no celular ou computador",
                Toast.LENGTH_LONG).show();
        }
    }

    private View listPanel() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(UI.panel(this));
        box.setPadding(dp(20), dp(20), dp(20), dp(20));

        TextView h = label("Suas listas", 17, UI.TEXT, true);
        box.addView(h);

        // This text and listView swap visibility in show, depending on whether any playlist
        // exists.
        empty = label("Nenhuma lista cadastrada ainda.\n"
            + "Assim que você cadastrar no site, ela aparece aqui.", 15, UI.MUTED, false);
        empty.setPadding(0, dp(14), 0, 0);
        box.addView(empty);

        listView = new ListView(this);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        // The position maps straight into lists because the adapter serves that same list.
        listView.setOnItemClickListener((p, v, pos, id) -> choose(lists.get(pos)));
        Nav.setup(listView);

        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        lvLp.topMargin = dp(10);
        box.addView(listView, lvLp);

        status = label("", 13, UI.MUTED, false);
        status.setPadding(0, dp(8), 0, dp(8));
        box.addView(status);

        TextView refresh = button("Atualizar", v -> refresh(true));
        box.addView(refresh, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        return box;
    }

    /* ---------------- Dados ---------------- */

    private void refresh(boolean narrate) {
        // Dropping the pending poll first keeps at most one scheduled; if a load is already
        // running the call returns, and that load's callback reschedules the poll when needed.
        ui.removeCallbacks(poll);
        if (loading) return;
        loading = true;
        if (narrate) status.setText("Atualizando…");

        io.execute(() -> {
            Config cfg = null;
            String err = null;
            try {
                cfg = Repo.loadConfig(this);
            } catch (IOException e) {
                // Only an IOException whose message is exactly "HTTP 403" means the device was not
                // recognized; any other IOException is treated as a connection failure, and other
                // exceptions, such as a parse error, as a bad reply.
                err = "HTTP 403".equals(e.getMessage())
                    ? "Este aparelho não foi reconhecido pelo servidor. Fale com o suporte."
                    : "Sem conexão com o servidor. Verifique a internet.";
            } catch (Exception e) {
                err = "Resposta inválida do servidor.";
            }

            // Effectively-final copies so the main-thread lambda can capture them.
            Config loaded = cfg;
            String msg = err;
            ui.post(() -> {
                // Cleared before the isFinishing check, so no later refresh is ever blocked by
                // this one.
                loading = false;
                if (isFinishing()) return;

                if (loaded != null) {
                    show(loaded);
                    status.setText(loaded.playlists.isEmpty()
                        ? "Aguardando você cadastrar uma lista…" : "");

                    // Ja tem lista ativa na ativacao: vai direto para o menu.
                    if (activation && loaded.selected != null) {
                        goMenu();
                        return;
                    }
                } else {
                    // On failure the previous lists stay on screen; only the status line changes.
                    status.setText(msg);
                }
                if (lists.isEmpty()) ui.postDelayed(poll, POLL_MS); // continua conferindo ate a primeira lista chegar
            });
        });
    }

    /**
     * An empty mac or key in the Config keeps what is already shown, so a partial reply does not
     * blank the IDs.
     */
    private void show(Config cfg) {
        if (!cfg.mac.isEmpty()) macView.setText(pretty(cfg.mac));
        if (!cfg.key.isEmpty()) keyView.setText(cfg.key);
        // O site manda o proprio endereco.
        siteBase = cfg.site.replaceAll("/+$", "");
        setSteps(cfg.siteHost());

        lists.clear();
        lists.addAll(cfg.playlists);
        selectedId = cfg.selected != null ? cfg.selected.id : 0;
        adapter.notifyDataSetChanged();

        empty.setVisibility(lists.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(lists.isEmpty() ? View.GONE : View.VISIBLE);

        // Skipped when the list already has focus, so a background poll does not move the user's
        // cursor; the loop keeps the last match and falls back to row 0 when no id matches.
        if (!lists.isEmpty() && !listView.hasFocus()) {
            // Foca a lista ja em cima da que esta em uso.
            int pos = 0;
            for (int i = 0; i < lists.size(); i++) if (lists.get(i).id == selectedId) pos = i;
            listView.requestFocus();
            listView.setSelection(pos);
        }
    }

    // Host "bom para falar": sem scheme, sem barra.
    private void setSteps(String host) {
        // Stored so openSite's fallback toast names the same host as the steps.
        this.siteHost = host;
        siteView.setText(
            "1.  No celular ou computador, acesse  " + host + "\n" +
            "2.  Entre com o MAC e a Key acima\n" +
            "3.  Adicione sua lista e aperte Atualizar aqui"
        );
    }

    private static String defaultHost() {
        return "https://lists-portal.example".replaceFirst("^https?://", "");
    }

    private void choose(Playlist p) {
        // The choice is saved through Repo before the on-screen marker moves; outside activation
        // the screen then closes back to whoever opened it.
        Repo.selectPlaylist(this, p.id);
        selectedId = p.id;
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "Usando a lista " + p.name, Toast.LENGTH_SHORT).show();

        if (!activation) { finish(); return; }

        goMenu();
    }

    private void goMenu() {
        Intent i = new Intent(this, MenuActivity.class);
        // With CLEAR_TOP, if a MenuActivity is already in the task, the activities above it are
        // closed rather than a second menu being stacked on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing here means Back from the menu does not return to this screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // So busca sozinha enquanto nenhuma lista chegou.
        if (lists.isEmpty() && !loading) ui.postDelayed(poll, POLL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // A load already running still completes and may post a new poll, which then does nothing
        // while resumed is false.
        ui.removeCallbacks(poll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll and any posted load result; shutdownNow interrupts a running
        // load, whose result is then not shown.
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }

    // Na ativacao, voltar fecha o app.
    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every activity below it in the task that shares
        // its affinity.
        if (activation) { finishAffinity(); return; }
        super.onBackPressed();
    }

    /* ---------------- Adaptador ---------------- */

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return lists.size(); }
        @Override public Object getItem(int p) { return lists.get(p); }
        /**
         * Ids are playlist ids, not positions.
         */
        @Override public long getItemId(int p) { return lists.get(p).id; }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            Playlist p = lists.get(pos);
            boolean inUse = p.id == selectedId;

            LinearLayout row = new LinearLayout(DeviceActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setBackgroundResource(R.drawable.row_bg);

            TextView mark = label(inUse ? "●" : "○", 16, inUse ? UI.ACCENT : UI.MUTED, false);
            mark.setWidth(dp(30));
            row.addView(mark);

            TextView name = label(p.name, 18, 0xFFFFFFFF, inUse);
            row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            // The "em uso" tag appears only on the row whose id matches selectedId.
            if (inUse) row.addView(label("em uso", 13, UI.ACCENT2, false));
            return row;
        }
    }

    /* ---------------- Utilidades ---------------- */

    private static String pretty(String mac) {
        // Only changes letter case; no separators are added or removed.
        return mac.toUpperCase();
    }

    private TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    /**
     * Builds a focusable text button; on focus the gradient switches to the accent colors and the
     * border becomes a 2dp white stroke, and on losing focus it reverts, so the D-pad cursor is
     * visible.
     */
    private TextView button(String s, View.OnClickListener click) {
        TextView b = label(s, 17, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        b.setClickable(true);
        GradientDrawable bg =
            new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF2A2030, 0xFF1C1522 });
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), 0x33FFFFFF);
        b.setBackground(bg);
        b.setOnFocusChangeListener((v, has) -> {
            bg.setColors(has ? new int[] { UI.ACCENT2, UI.ACCENT }
                             : new int[] { 0xFF2A2030, 0xFF1C1522 });
            bg.setStroke(dp(has ? 2 : 1), has ? 0xFFFFFFFF : 0x33FFFFFF);
        });
        b.setOnClickListener(click);
        return b;
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding: at density 1.5, dp(3) is round(4.5) = 5 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
