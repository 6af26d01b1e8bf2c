/*
 * Runs the app's main screen: a loading view, then a channel guide with a channel list on the left
 * and, on the right, a live video preview above the selected channel's programme guide. load()
 * runs on the single io thread. It fetches the configuration, the channel list and the full EPG,
 * falling back to cached copies where the code provides them, and posts results to the main
 * thread, where showGuide() builds the layout. Selecting a row updates the top bar and schedules a
 * debounced LibVLC preview. It also queues a per-channel EPG lookup whose answer is dropped if a
 * newer selection was made. Pressing OK (or touching a row a second time) stops the preview and
 * hands the current list and EPG to PlayerActivity through static fields.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import br.app.uautv.data.Config;
import br.app.uautv.data.Favorites;
import br.app.uautv.data.Repo;
import br.app.uautv.data.Xtream;
import br.app.uautv.model.Channel;
import br.app.uautv.model.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Tela principal: lista de canais + PRÉ-VISUALIZAÇÃO AO VIVO sem perder o foco. */
public class MainActivity extends Activity {
    /**
     * One worker thread, so tasks run strictly in submission order: every loadEpgFor() lookup
     * queued while load() is still fetching the full EPG runs only after the epg field has been
     * assigned.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Used by post() to hand background results back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Main-thread handler used only to schedule and cancel previewTask, both for the selection
     * debounce and in the lifecycle callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Formats programme start/stop times for the guide rows; it is only used from
     * EpgAdapter.getView on the main thread.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", new Locale("pt", "BR"));

    private LinearLayout rootLayout;
    private ProgressBar spinner;
    private TextView status;

    private TextView tbNumber, tbCat;
    private ListView channelList, epgList;
    private ChannelAdapter channelAdapter;
    private EpgAdapter epgAdapter;
    private Config cfg;
    private List<Channel> channels = new ArrayList<>();
    /**
     * Full guide keyed by channel id; it stays empty until load() replaces it with the downloaded
     * map, and loadEpgFor() falls back to it.
     */
    private Map<String, List<Program>> epg = Collections.emptyMap();
    private Xtream xt;
    /**
     * Channels grouped by group name; the key order becomes the order of cats and of the entries
     * in the category picker.
     */
    private LinkedHashMap<String, List<Channel>> grouped;
    private List<String> cats = new ArrayList<>();

    /** Lista exibida no momento (categoria ou todos) e o rótulo do topo. */
    private List<Channel> curChannels = new ArrayList<>();
    private int curCat = 0;
    /**
     * URLs of the favourite channels; ChannelAdapter marks a row with a star when its channel URL
     * is in this set.
     */
    private final Set<String> favUrls = new HashSet<>();

    // --- Pré-visualização ao vivo ---------------------------------------
    private VLCVideoLayout previewLayout;
    private LibVLC libVLC;
    private MediaPlayer preview;
    private TextView previewMsg, previewName;
    /**
     * Becomes true on the Playing or Vout event and is reset by startPreview(); while it is true,
     * buffering under 100% no longer shows the loading text.
     */
    private boolean previewPlaying;
    /** Marca quando o seletor de grupos fechou, para ignorar o disparo fantasma do OK/centro
     * que abriria o player logo após a escolha da categoria. */
    private long pickerClosedAt;
    /**
     * Last channel selected in the list; the delayed previewTask and onResume() both preview this
     * channel rather than the one selected when they were scheduled.
     */
    private Channel pendingChannel;
    private final Runnable previewTask = new Runnable() {
        @Override public void run() { if (pendingChannel != null) startPreview(pendingChannel); }
    };

    private List<Program> epgItems = new ArrayList<>();
    /**
     * Increases once per loadEpgFor() call; a background EPG answer is applied only if its
     * captured value still equals this field.
     */
    private int epgSeq;
    private String curTitle = "";     // rótulo da categoria atual
    /**
     * Row last selected via onChannelSelected(); the touch handler compares against it to tell a
     * first touch from a second one, and ChannelAdapter highlights it in touch mode.
     */
    private int selPos = -1;          // índice do item selecionado na lista

    /**
     * Shows a centred spinner and loading text until load() replaces the content with the guide or
     * an error message.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setBackgroundColor(0xFF0B0B0E);
        rootLayout.setPadding(dp(48), dp(32), dp(48), dp(32));
        spinner = new ProgressBar(this);
        status = label(getString(R.string.loading), 20, 0xFFB5C3DC);
        status.setGravity(Gravity.CENTER);
        rootLayout.addView(spinner);
        rootLayout.addView(status);
        setContentView(rootLayout);
        load();
    }

    /**
     * The whole sequence runs on the io thread; each early return posts a message screen instead
     * of the guide.
     */
    private void load() {
        io.execute(() -> {
            Config c;
            // A network failure falls back to the cached configuration; only when both fail is the
            // configuration error shown.
            try { c = Repo.loadConfig(this); }
            catch (Exception e) { c = Repo.cachedConfig(this);
                if (c == null) { post(() -> showMessage(getString(R.string.err_config))); return; } }
            cfg = c;
            // When TV is inactive, the configured message is shown; if that message is empty, the
            // default inactive text is shown instead.
            if (!c.tvActive) { post(() -> showMessage(cfg.message.isEmpty()
                    ? getString(R.string.tv_inactive) : cfg.message)); return; }
            // A failed Xtream construction leaves xt null, which makes loadEpgFor() skip
            // per-stream lookups and use only the full EPG map.
            try { xt = new Xtream(c.m3uUrl); } catch (Exception e) { xt = null; }
            List<Channel> list;
            // Channel loading falls back to the cached list on any exception; an empty result from
            // either path ends loading with the list error.
            try { list = Repo.loadChannels(this, c.m3uUrl); }
            catch (Exception e) { list = Repo.cachedChannels(this); }
            if (list.isEmpty()) { post(() -> showMessage(getString(R.string.err_list))); return; }
            final List<Channel> fl = list;
            // The guide is shown as soon as the channels are known. The full EPG download
            // continues on the io thread afterwards; when it arrives it is set here, so the
            // channel lookups queued behind this task read it, then the player gets it and the
            // channel rows are refreshed.
            // A screen closed while the list loaded builds nothing: its executor is shut down.
            post(() -> { if (io.isShutdown()) return; channels = fl; showGuide(); });
            final Map<String, List<Program>> fEpg = Repo.loadEpg(this, c.epgUrl);
            epg = fEpg;
            // Runs on the main thread once the full EPG has arrived; the adapter refresh is
            // skipped if the guide was never built.
            post(() -> { PlayerActivity.EPG = fEpg; if (channelAdapter != null) channelAdapter.notifyDataSetChanged(); });
        });
    }

    /**
     * Replaces everything in the root layout with a 220dp logo and the text, so it serves for both
     * configuration and list errors.
     */
    private void showMessage(String text) {
        rootLayout.removeAllViews();
        rootLayout.setGravity(Gravity.CENTER);
        // Logo grande no centro.
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_header);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(dp(220), dp(220));
        rootLayout.addView(logo, lp);
        TextView t = label(text, 20, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(20), 0, 0);
        rootLayout.addView(t);
    }

    // --- Guia (lista + programação) -------------------------------------
    private void showGuide() {
        // Builds the grouping and category names before any view, because the adapters and
        // showCategory(0) read them.
        grouped = Repo.byGroup(channels);
        cats = new ArrayList<>(grouped.keySet());
        curCat = 0;
        // Filled before the adapter exists so the first rendering of the rows already shows the
        // favourite stars.
        refreshFav();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Transparente para deixar ver o fundo.
        page.setBackgroundColor(Color.TRANSPARENT);
        page.setPadding(dp(28), dp(16), dp(28), dp(14));

        // [topo] logo + número/categoria atuais + hora.
        page.addView(topBar(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // [corpo] lista de canais (esquerda) | pré-visualização + programação (direita).
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bodyLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        bodyLp.topMargin = dp(12);

        // --- Coluna esquerda: lista de canais -----------------------------
        LinearLayout leftWrap = new LinearLayout(this);
        leftWrap.setBackground(UI.panel(this));
        leftWrap.setPadding(dp(10), dp(10), dp(10), dp(10));
        channelList = new ListView(this);
        channelList.setDivider(null);
        channelAdapter = new ChannelAdapter();
        channelList.setAdapter(channelAdapter);
        // Selecionar (foco do controle ou toque 1º toque) → atualiza a coluna da direita.
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { onChannelSelected(pos); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        // CENTRO = ASSISTIR. Seta ◂ abre a escolha de categorias (tratada em onKeyDown).
        // Toque: a PRIMEIRA encosta só pré-visualiza; a SEGUNDA encosta
        // no mesmo item abre em tela cheia. Assim "ASSISTIR" é sempre um 2.º toque deliberado.
        channelList.setOnItemClickListener((p, v, pos, id) -> {
            // In touch mode, a tap on a row other than selPos only selects it and starts the
            // preview. The adapter refresh moves the highlight to that row. A remote OK, or a tap
            // on the row already selected, falls through to openPlayer().
            if (channelList.isInTouchMode() && pos != selPos) {
                onChannelSelected(pos);            // 1º toque: só seleciona / pré-visualiza
                channelAdapter.notifyDataSetChanged();
                return;
            }
            openPlayer(pos);                       // controle OK, ou tocar no já selecionado
        });
        // Returning true consumes the long press so it does not also count as a click that would
        // open the player.
        channelList.setOnItemLongClickListener((p, v, pos, id) -> { toggleFav(pos); return true; });
        Nav.setup(channelList);
        leftWrap.addView(channelList, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Weights 1.05 to 1.35 split the width: the list gets 1.05/2.40, about 44%, and the right
        // column the remaining 56% before its margin.
        body.addView(leftWrap, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.05f));

        // --- Coluna direita: pré-visualização (em cima) + programação (embaixo) --
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rightLp =
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.35f);
        rightLp.leftMargin = dp(18);

        // [Pré-visualização ao vivo dentro de uma moldura]
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(UI.panel(this));
        frame.setPadding(dp(6), dp(6), dp(6), dp(6));
        FrameLayout videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(Color.BLACK);
        videoBox.setFocusable(false);
        UI.round(videoBox, 13);
        previewLayout = new VLCVideoLayout(this);
        // Kept out of focus so D-pad navigation never leaves the channel list while the video
        // plays.
        previewLayout.setFocusable(false);            // a moldura é só visual (não rouba o foco)
        videoBox.addView(previewLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        previewMsg = label("", 16, 0xFFB5C3DC);
        previewMsg.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams pmLp =
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        videoBox.addView(previewMsg, pmLp);
        // Nome do canal em destaque, sobreposto no canto da janela de pré-visualização.
        previewName = label("", 16, Color.WHITE);
        previewName.setTypeface(previewName.getTypeface(), Typeface.BOLD);
        GradientDrawable nameBg = new GradientDrawable();
        nameBg.setColor(0xB3000000);
        nameBg.setCornerRadius(dp(8));
        previewName.setBackground(nameBg);
        previewName.setPadding(dp(12), dp(6), dp(12), dp(6));
        FrameLayout.LayoutParams nLp =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        nLp.setMargins(dp(12), dp(12), 0, 0);
        videoBox.addView(previewName, nLp);
        frame.addView(videoBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Within the right column the preview gets weight 1.15 against the guide's 1, about 53% of
        // the height.
        right.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.15f));

        // [Programação do canal selecionado]
        LinearLayout epgBox = new LinearLayout(this);
        epgBox.setOrientation(LinearLayout.VERTICAL);
        // Mesmo painel da lista de canais.
        epgBox.setBackground(UI.panel(this));
        epgBox.setPadding(dp(16), dp(13), dp(14), dp(10));
        LinearLayout.LayoutParams epgLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        epgLp.topMargin = dp(14);
        LinearLayout epgHead = new LinearLayout(this);
        epgHead.setGravity(Gravity.CENTER_VERTICAL);
        // Marcador laranja + título "Programação".
        View epgMark = new View(this);
        GradientDrawable emSq = new GradientDrawable();
        emSq.setColor(UI.ACCENT); emSq.setCornerRadius(dp(2));
        epgMark.setBackground(emSq);
        LinearLayout.LayoutParams emLp =
                new LinearLayout.LayoutParams(dp(4), dp(18));
        emLp.rightMargin = dp(10);
        epgHead.addView(epgMark, emLp);
        TextView epgTitle = label("Programação", 16, UI.TEXT);
        epgTitle.setTypeface(epgTitle.getTypeface(), Typeface.BOLD);
        epgHead.addView(epgTitle);
        LinearLayout.LayoutParams ehLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ehLp.bottomMargin = dp(6);
        epgBox.addView(epgHead, ehLp);
        epgList = new ListView(this);
        epgList.setDivider(null);
        // Not focusable, so the guide only scrolls programmatically via setSelection(0) when a new
        // channel's EPG arrives.
        epgList.setFocusable(false);                  // não rouba o foco da lista de canais
        epgAdapter = new EpgAdapter();
        epgList.setAdapter(epgAdapter);
        epgBox.addView(epgList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        right.addView(epgBox, epgLp);
        body.addView(right, rightLp);

        page.addView(body, bodyLp);

        // [rodapé] dicas.
        page.addView(hintBar(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        setContentView(UI.wrap(this, page));

        // Must run after previewLayout exists, because initVlc() attaches the player to it. It
        // also runs before showCategory(0), whose selection schedules the first preview.
        initVlc();
        if (!cats.isEmpty()) showCategory(0);      // abre direto no primeiro grupo
        channelList.requestFocus();
    }

    /** Barra superior: logo + nº/categoria atuais + botão "Grupos" + hora + "Voltar". */
    private View topBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_header);
        logo.setAdjustViewBounds(true);
        bar.addView(logo, new LinearLayout.LayoutParams(dp(54), dp(54)));
        // Number of the selected channel, set in onChannelSelected(); tbCat beside it holds the
        // current group label.
        tbNumber = label("", 30, UI.ACCENT);
        tbNumber.setTypeface(tbNumber.getTypeface(), Typeface.BOLD);
        tbNumber.setPadding(dp(22), 0, dp(14), 0);
        bar.addView(tbNumber);
        tbCat = label("", 20, Color.WHITE);
        tbCat.setSingleLine(true); tbCat.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(tbCat, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Botão "Grupos" entre a categoria e a hora.
        TextView grp = UI.chip(this, "☰  Grupos", this::openCategoryPicker);
        // The chip still reacts to touch through its action, while the remote reaches the picker
        // with the left arrow or MENU in onKeyDown.
        grp.setFocusable(false);                     // navegação principal continua na lista
        LinearLayout.LayoutParams gp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        gp.leftMargin = dp(12); gp.rightMargin = dp(12);
        bar.addView(grp, gp);
        TextClock clk = new TextClock(this);
        clk.setFormat24Hour("EEE, dd 'de' MMMM   HH:mm");
        clk.setTextColor(0xFFB5C3DC); clk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Em telas compactas o relógio não é exibido.
        if (!UI.compact(this)) bar.addView(clk);
        // Botão VOLTAR ao lado do relógio.
        TextView bk = UI.chip(this, "‹ Voltar", this::onBackPressed);
        bk.setFocusable(false);
        LinearLayout.LayoutParams bkp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bkp.leftMargin = dp(12);
        bar.addView(bk, bkp);
        return bar;
    }

    /** Barra de dicas: textos para toque ou para controle remoto. */
    private View hintBar() {
        // Touch devices get tap-oriented hints; other devices get remote-control hints matching
        // the keys handled in onKeyDown and the click listeners.
        TextView hint = label(
                UI.hasTouch(this)
                        ? "Toque  Prévia      Toque de novo  Tela cheia      Segure  Favoritar"
                        : "OK  Assistir      ◂  Grupos de canais      Segure OK  Favoritar      Voltar  Sair",
                13, 0xFF8AA0C0);
        hint.setPadding(dp(2), dp(10), 0, 0);
        return hint;
    }

    // --- Navegação por categoria (painel de grupos) ---------------------
    /** Exibe uma lista já montada no painel esquerdo; {@code title} é o rótulo do topo. */
    private void setChannels(List<Channel> list, String title) {
        // A missing group (null from the map) is shown as an empty list rather than failing in the
        // adapter.
        curChannels = list != null ? list : new ArrayList<>();
        curTitle = title;
        tbCat.setText(title);
        channelAdapter.notifyDataSetChanged();
        // Jumps back to the top of the list; with a non-empty list the first channel is then
        // selected explicitly so the preview and guide follow the new list.
        channelList.setSelection(0);
        selPos = -1;                               // próximo selecionar dispara a pré-visualização
        if (!curChannels.isEmpty()) onChannelSelected(0);
    }

    /** Exibe o grupo {@code idx} de {@link #cats} (navegação por índice). */
    private void showCategory(int idx) {
        // Out-of-range indexes are ignored, so callers can pass any value without checks.
        if (cats == null || idx < 0 || idx >= cats.size()) return;
        curCat = idx;
        setChannels(grouped.get(cats.get(idx)), cats.get(idx));
    }

    /** Painel de escolha de categoria (dialog escuro, borda laranja). */
    private void openCategoryPicker() {
        // Without groups there is nothing to choose, so no dialog opens.
        if (cats.isEmpty()) return;
        final List<String> names = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        // names, counts and actions are parallel lists sharing one index; entry 0 always shows the
        // full channel list and entry i+1 shows cats.get(i).
        names.add("Todos os canais");
        counts.add(channels.size());
        actions.add(() -> setChannels(channels, "Todos os canais"));
        for (int i = 0; i < cats.size(); i++) {
            final int idx = i;
            names.add(cats.get(i));
            counts.add(grouped.get(cats.get(i)).size());
            actions.add(() -> showCategory(idx));
        }
        // Row of the current list in the dialog: 0 for all channels, otherwise one past the
        // group's index. With cats [A, B, C] and curTitle "B", cur is 2. An unknown title gives 1
        // + (-1) = 0.
        final int cur = curTitle.equals("Todos os canais") ? 0 : (1 + cats.indexOf(curTitle));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1C1622, 0xFF140E18});
        bg.setCornerRadius(dp(22));
        bg.setStroke(dp(1), 0x33FF6A00);
        body.setBackground(bg);
        body.setElevation(dp(16));
        body.setPadding(dp(22), dp(20), dp(22), dp(16));
        // Cabeçalho em destaque: "▍ Grupos de canais" (barra laranja + título).
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View mk = new View(this);
        GradientDrawable mkBg = new GradientDrawable();
        mkBg.setColor(UI.ACCENT); mkBg.setCornerRadius(dp(2));
        mk.setBackground(mkBg);
        LinearLayout.LayoutParams mkLp =
                new LinearLayout.LayoutParams(dp(5), dp(24));
        mkLp.rightMargin = dp(12);
        head.addView(mk, mkLp);
        TextView heading = label("Grupos de canais", 20, UI.TEXT);
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        head.addView(heading);
        LinearLayout.LayoutParams hLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hLp.bottomMargin = dp(14);
        body.addView(head, hLp);
        ListView lv = new ListView(this);
        lv.setDivider(null);
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return names.size(); }
            @Override public Object getItem(int i) { return names.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) {
                LinearLayout row = new LinearLayout(MainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(16), dp(13), dp(16), dp(13));
                row.setBackgroundResource(R.drawable.row_bg);
                // The current entry is drawn in the second accent colour and bold so the user sees
                // where they are when the dialog opens.
                TextView n = label(names.get(i), 16, i == cur ? UI.ACCENT2 : UI.TEXT);
                n.setSingleLine(true);                 // "Todos os canais" não quebra em duas linhas
                if (i == cur) n.setTypeface(n.getTypeface(), Typeface.BOLD);
                row.addView(n, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                row.addView(label(String.valueOf(counts.get(i)), 14, UI.MUTED));
                return row;
            }
        });
        Nav.setup(lv);
        // Altura pelo tamanho da tela: APARELHO PEQUENO vê todos os grupos (rolando se
        // precisar). Sem isso o dialog centraliza e CORTA os grupos do topo da lista.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Height is capped at 460dp but also at the screen height minus 150dp. At density 2 on a
        // 1080px-high screen, that is min(920, 780) = 780px, so the list scrolls instead of being
        // cut.
        body.addView(lv, new LinearLayout.LayoutParams(MATCH_PARENT,
                Math.min(dp(460), dm.heightPixels - dp(150))));
        TextView tip = label(UI.hasTouch(this) ? "Toque para escolher"
                : "OK  Entrar          Voltar  Fechar", 12, 0xFF8AA0C0);
        tip.setPadding(dp(4), dp(12), 0, 0);
        body.addView(tip);

        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(body);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 560dp or 90% of the screen, whichever is smaller. At density 2 on a
            // 1920px-wide screen, that is min(1120, 1728) = 1120px.
            d.getWindow().setLayout(Math.min(dp(560), dm.widthPixels * 9 / 10), WRAP_CONTENT);
            d.getWindow().setDimAmount(0.55f);
        }
        // Marca o instante em que o seletor fechou (outros caminhos além do OK também).
        d.setOnDismissListener(x -> pickerClosedAt = SystemClock.elapsedRealtime());
        // The dialog is dismissed before the action runs, so pickerClosedAt is already set when
        // focus returns to the channel list and the same OK press cannot open the player.
        lv.setOnItemClickListener((p, v, i, id) -> {
            d.dismiss();
            actions.get(i).run();
            channelList.requestFocus();
        });
        d.show();
        lv.requestFocus();
        // Puts the selection on the current group so a single OK keeps the user where they were.
        lv.setSelection(Math.max(0, cur));
    }

    /** Item da lista foi selecionado: atualiza número/título e agenda a pré-visualização. */
    private void onChannelSelected(int pos) {
        // Rejects positions outside the current list, such as a selection event arriving after the
        // list was swapped for a shorter one.
        if (pos < 0 || pos >= curChannels.size()) return;
        selPos = pos;
        Channel c = curChannels.get(pos);
        tbNumber.setText(String.valueOf(c.number));
        // The category label is rewritten here as well, because setChannels() and this method both
        // leave it showing curTitle.
        tbCat.setText(curTitle);
        previewName.setText(c.name);               // destaque do canal na janela de pré-visualização
        pendingChannel = c;
        // Só inicia a prévia quando a navegação ESTABILIZAR (~650ms parado).
        ui.removeCallbacks(previewTask);
        ui.postDelayed(previewTask, 650);
        // Runs on every selection, with no debounce; stale answers are dropped by the sequence
        // check instead.
        loadEpgFor(c);
    }

    // --- Pré-visualização (VLC) -----------------------------------------
    private void initVlc() {
        // Creates the LibVLC instance and player only once, even if the guide is built again.
        if (libVLC != null) return;
        ArrayList<String> o = new ArrayList<>();
        // Network buffer of 2500ms for the preview stream, and no automatic loading of subtitle
        // files.
        o.add("--network-caching=2500");
        o.add("--no-sub-autodetect-file");
        libVLC = new LibVLC(this, o);
        preview = new MediaPlayer(libVLC);
        // Draws the video into previewLayout with no subtitle view and without a TextureView.
        preview.attachViews(previewLayout, null, false, false);
        // These events are handled on the main thread, which is why the overlay text can be set
        // directly.
        preview.setEventListener(e -> {
            switch (e.type) {
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Vout:
                    previewPlaying = true;
                    previewMsg.setText("");
                    break;
                case MediaPlayer.Event.Buffering:
                    // Before playback starts, partial buffering shows the loading text; buffering
                    // at or above 100% clears it. After playback has started, dips under 100%
                    // leave the message as it is.
                    if (!previewPlaying && e.getBuffering() < 100f) previewMsg.setText("Carregando…");
                    else if (e.getBuffering() >= 100f) previewMsg.setText("");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    previewMsg.setText("Pré-visualização indisponível");
                    break;
            }
        });
    }

    private void startPreview(Channel c) {
        // Does nothing before initVlc() has run, for a null channel, or for a channel with an
        // empty URL.
        if (preview == null || c == null || c.url.isEmpty()) return;
        try {
            previewPlaying = false;
            previewMsg.setText("Carregando…");
            // The running stream is stopped before the new media is set, so only one stream is
            // fetched at a time.
            if (preview.isPlaying()) preview.stop();
            Media m = new Media(libVLC, Uri.parse(c.url));
            preview.setMedia(m);
            // After setMedia the player keeps its own reference, so the local Media handle is
            // released right away.
            m.release();
            preview.play();
        } catch (Exception e) { previewMsg.setText("Pré-visualização indisponível"); }
    }

    private void stopPreview() {
        try { if (preview != null) preview.stop(); } catch (Exception ignored) { }
    }

    // --- EPG do canal selecionado --------------------------------------
    private void loadEpgFor(Channel c) {
        // Example: selecting channel A takes seq 1 and then B takes seq 2. If A's answer arrives
        // later, 1 != 2 and it is discarded, so the guide keeps showing B.
        final int seq = ++epgSeq;
        io.execute(() -> {
            List<Program> items = new ArrayList<>();
            // The per-stream lookup is tried only when an Xtream client exists, reports valid, and
            // the channel has a stream id. Its errors are swallowed so the full EPG map can still
            // answer.
            if (xt != null && xt.valid && c.streamId != null && !c.streamId.isEmpty()) {
                try { items = xt.epg(c.streamId); } catch (Exception ignored) { }
            }
            if (items.isEmpty()) {
                // Fallback to the full guide by channel id; a channel absent from both sources
                // shows an empty programme list.
                List<Program> local = epg.get(c.id);
                if (local != null) items = local;
            }
            final List<Program> fl = items;
            post(() -> {
                if (seq != epgSeq) return;          // resposta obsoleta
                epgItems = fl;
                epgAdapter.notifyDataSetChanged();
                epgList.setSelection(0);
            });
        });
    }

    // --- Entrar / favoritar ---------------------------------------------
    private void openPlayer(int pos) {
        // Ignora o OK/centro residual que fecha o seletor de grupos e abriria o player.
        if (SystemClock.elapsedRealtime() - pickerClosedAt < 700) return;
        // The preview is stopped before the full-screen player starts, so both do not play at
        // once.
        stopPreview();
        // Handoff through static fields: the "index" extra is a position in curChannels, so the
        // list and the index must come from the same view.
        PlayerActivity.CHANNELS = curChannels;        // índice aponta para a lista atual
        PlayerActivity.EPG = epg;                     // o guia carregado até agora
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("index", pos);
        startActivity(it);
    }

    private void toggleFav(int pos) {
        if (pos < 0 || pos >= curChannels.size()) return;
        // toggle() returns the channel's new state: true means it was just added, which selects
        // the toast text below.
        boolean now = Favorites.toggle(this, curChannels.get(pos));
        // The set is rebuilt from the stored list, not patched, so it always matches what
        // Favorites returns.
        refreshFav();
        channelAdapter.notifyDataSetChanged();
        Toast.makeText(this, now ? "Adicionado aos Favoritos" : "Removido dos Favoritos",
                Toast.LENGTH_SHORT).show();
    }

    private void refreshFav() {
        favUrls.clear();
        // Favourites are matched by URL, so two channels with the same URL are starred together.
        for (Channel c : Favorites.list(this)) favUrls.add(c.url);
    }

    // --- Adaptadores ----------------------------------------------------
    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return curChannels.size(); }
        @Override public Object getItem(int p) { return curChannels.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int pos, View convert, ViewGroup parent) {
            Channel c = curChannels.get(pos);
            // A new row is built on every call and the recycled view is not used.
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(11), dp(14), dp(11));
            // A linha selecionada por toque fica destacada.
            row.setBackgroundResource(R.drawable.row_bg);
            // The highlight applies only in touch mode; with a remote, the list's own selection
            // marks the row.
            row.setSelected(channelList.isInTouchMode() && pos == selPos);
            TextView n = label(String.valueOf(c.number), 16, UI.ACCENT);
            n.setWidth(dp(46));
            row.addView(n);
            TextView nm = label(c.name, 16, Color.WHITE);
            nm.setSingleLine(true);
            row.addView(nm, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            if (c.archive) { // dica discreta: este canal oferece catch-up
                TextView arch = label("⟲", 16, 0xFF8AA0C0);
                arch.setPadding(dp(8), 0, dp(4), 0);
                row.addView(arch);
            }
            if (favUrls.contains(c.url)) row.addView(label("★", 16, UI.ACCENT));
            return row;
        }
    }

    /**
     * Shows epgItems, which loadEpgFor() replaces on the main thread.
     */
    private final class EpgAdapter extends BaseAdapter {
        @Override public int getCount() { return epgItems.size(); }
        @Override public Object getItem(int p) { return epgItems.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int pos, View convert, ViewGroup parent) {
            Program p = epgItems.get(pos);
            // Whether a programme is live is checked against the clock when the row is drawn, so
            // the highlight moves only when rows are redrawn.
            boolean on = p.isLiveAt(System.currentTimeMillis());
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(9), dp(12), dp(9));
            if (on) {
                GradientDrawable hl = new GradientDrawable();
                hl.setColor(0x33FF6A00); hl.setCornerRadius(dp(8));
                row.setBackground(hl);
            }
            TextView time = label(hm.format(p.startMs) + " – " + hm.format(p.stopMs), 14,
                    on ? UI.ACCENT : 0xFFB5C3DC);
            time.setWidth(dp(118));
            row.addView(time);
            TextView title = label(p.title, 14, on ? Color.WHITE : 0xFFD6DEEC);
            title.setSingleLine(true);
            if (on) title.setTypeface(title.getTypeface(), Typeface.BOLD);
            row.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            return row;
        }
    }

    // --- Util -----------------------------------------------------------
    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }
    private void post(Runnable r) { main.post(r); }
    private int dp(int v) {
        // Converts dp to pixels with rounding; at density 1.5, dp(48) = 72px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // --- Controle remoto ------------------------------------------------
    /** Seta ◂ sai de canais e abre a escolha de categorias; MENU também. OK segue no clique. */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The left arrow or MENU opens the picker only while the channel list has focus;
        // otherwise, and for all other keys, the default handling runs.
        if (channelList != null && channelList.hasFocus()
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MENU)) {
            openCategoryPicker();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returning from the player resumes the preview of the last selected channel after 400ms,
     * since onPause() stopped it.
     */
    @Override protected void onResume() {
        super.onResume();
        if (preview != null && pendingChannel != null) {
            ui.removeCallbacks(previewTask);
            ui.postDelayed(previewTask, 400);
        }
    }
    /**
     * The pending task is cancelled so no preview starts while this screen is paused behind the
     * player.
     */
    @Override protected void onPause() { stopPreview(); ui.removeCallbacks(previewTask); super.onPause(); }
    /**
     * The player is released before the LibVLC instance it was created from. shutdownNow() makes
     * the io.isShutdown() check in load() skip building the guide if loading finishes after the
     * screen is gone.
     */
    @Override protected void onDestroy() {
        ui.removeCallbacks(previewTask);
        try { if (preview != null) { preview.release(); preview = null; } }
        catch (Exception ignored) { }
        try { if (libVLC != null) { libVLC.release(); libVLC = null; } }
        catch (Exception ignored) { }
        io.shutdownNow();
        super.onDestroy();
    }
}
