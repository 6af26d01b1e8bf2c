/*
 * Plays one item of the static CHANNELS list full screen with LibVLC, and the remote or touch
 * moves through the list. onCreate copies the list, clamps the index and builds a video layout
 * with a centred status text and a bottom info bar. onResume calls play(), which loads the current
 * item's URL into the single MediaPlayer, and onPause stops it. In VOD mode the bar gets pause and
 * seek controls and a running clock; for live TV it shows the channel number and the programme
 * from EPG. The bar hides itself INFO_MS after the last showInfo call.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.app.uautv.data.Repo;
import br.app.uautv.model.Channel;
import br.app.uautv.model.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Player em tela cheia: toca CHANNELS[index]; ▴/▾ trocam de item; em VOD, pausa e avanço. */
public class PlayerActivity extends Activity {
    /** Lista e guia que a tela que abre o player entrega antes de abri-lo; o guia da TV ao vivo
     *  também é trocado quando termina de baixar, e a barra lê o atual. */
    public static List<Channel> CHANNELS = new ArrayList<>();
    /**
     * Passed with a channel id to Repo.liveProgram on every showInfo, so a map replaced while the
     * player is open shows up the next time the bar appears.
     */
    public static Map<String, List<Program>> EPG = Collections.emptyMap();

    /**
     * One press rewinds or advances by 10 s, and the bar then stays up for 5 s after the last
     * action.
     */
    private static final long SEEK_MS = 10_000;
    private static final long INFO_MS = 5_000;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * 24-hour times used for the programme start and end in the info bar.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm", new Locale("pt", "BR"));

    private List<Channel> list;
    private int index;
    private boolean vod;

    private VLCVideoLayout videoLayout;
    private LibVLC libVLC;
    MediaPlayer player;
    /**
     * Set once VLC reports Playing or Vout for the current media and reset by play(); it stops
     * later buffering events from showing the loading text again during playback.
     */
    private boolean playing;
    private TextView msg, infoName, infoProg, timeView;
    private View info;
    private ImageView playPause;

    private final Runnable hideInfo = () -> info.setVisibility(View.GONE);
    /** Atualiza o tempo (VOD) enquanto a barra aparece. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            showTime();
            // Reschedules only while the bar is visible, so the chain ends by itself after
            // hideInfo; showInfo removes a pending copy before running it so two chains never
            // overlap.
            if (info.getVisibility() == View.VISIBLE) ui.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        list = CHANNELS;
        vod = getIntent().getBooleanExtra("vod", false);
        // Clamps the index into the list: index 12 with 10 items becomes 9. With an empty list min
        // gives -1 and max lifts it to 0, and play and showInfo return early on an empty list.
        index = Math.max(0, Math.min(getIntent().getIntExtra("index", 0), list.size() - 1));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoLayout = new VLCVideoLayout(this);
        root.addView(videoLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        msg = text("", 18, 0xFFB5C3DC);
        msg.setGravity(Gravity.CENTER);
        root.addView(msg, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        root.addView(infoBar(), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Toque na tela mostra a barra de novo; sem foco, o OK do controle vai para onKeyDown.
        root.setOnClickListener(v -> showInfo());
        root.setFocusable(false);
        setContentView(root);
        initVlc();
    }

    private View infoBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xE6000000, 0x00000000}));
        bar.setPadding(UI.dp(this, 40), UI.dp(this, 40), UI.dp(this, 40), UI.dp(this, 26));
        infoName = text("", 24, Color.WHITE);
        infoName.setTypeface(infoName.getTypeface(), Typeface.BOLD);
        bar.addView(infoName);
        infoProg = text("", 16, UI.ACCENT2);
        bar.addView(infoProg);
        // The controls exist only in VOD mode, so playPause and timeView stay null for live TV;
        // play and showTime check for that.
        if (vod) {
            LinearLayout controls = new LinearLayout(this);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            controls.setPadding(0, UI.dp(this, 12), 0, 0);
            button(controls, R.drawable.ic_rew, v -> seek(-SEEK_MS));
            playPause = button(controls, R.drawable.ic_pause, v -> togglePause());
            button(controls, R.drawable.ic_ff, v -> seek(SEEK_MS));
            timeView = text("", 16, 0xFFB5C3DC);
            timeView.setPadding(UI.dp(this, 16), 0, 0, 0);
            controls.addView(timeView);
            bar.addView(controls);
        }
        info = bar;
        return bar;
    }

    /** Botões só de toque: o controle remoto usa as teclas (onKeyDown). */
    private ImageView button(LinearLayout parent, int icon, View.OnClickListener click) {
        ImageView b = new ImageView(this);
        b.setImageResource(icon);
        b.setClickable(true);
        b.setFocusable(false);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this, 100), UI.dp(this, 45));
        lp.rightMargin = UI.dp(this, 10);
        parent.addView(b, lp);
        return b;
    }

    private void initVlc() {
        ArrayList<String> o = new ArrayList<>();
        // VLC options: a 2500 ms network buffer and no automatic loading of subtitle files.
        o.add("--network-caching=2500");
        o.add("--no-sub-autodetect-file");
        libVLC = new LibVLC(this, o);
        player = new MediaPlayer(libVLC);
        // The video output is attached once, before any media is set, so every item played later
        // renders into videoLayout.
        player.attachViews(videoLayout, null, false, false);
        player.setEventListener(e -> {
            switch (e.type) {
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Vout:
                    playing = true;
                    msg.setText("");
                    break;
                case MediaPlayer.Event.Buffering:
                    // The loading text appears only before the first Playing or Vout of this item;
                    // reaching 100 % clears the text either way.
                    if (!playing && e.getBuffering() < 100f) msg.setText("Carregando…");
                    else if (e.getBuffering() >= 100f) msg.setText("");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    msg.setText("Não foi possível reproduzir este conteúdo");
                    break;
            }
        });
    }

    private void play() {
        if (list.isEmpty()) return;
        Channel c = list.get(index);
        showInfo();
        // An item with an empty URL still updates the bar, but returns before the player is
        // touched.
        if (c.url.isEmpty()) return;
        try {
            playing = false;
            msg.setText("Carregando…");
            player.stop();
            Media m = new Media(libVLC, Uri.parse(c.url));
            player.setMedia(m);
            // The player keeps its own reference to the media after setMedia, so the local one is
            // released right away.
            m.release();
            player.play();
            // Every new item starts playing, so the button goes back to the pause icon.
            if (playPause != null) playPause.setImageResource(R.drawable.ic_pause);
        } catch (Exception e) { msg.setText("Não foi possível reproduzir este conteúdo"); }
    }

    /** Anterior/próximo com volta ao fim/início, como o rollover do Nav. */
    private void move(int delta) {
        int n = list.size();
        // With one item or none, nothing changes and the current playback is not restarted.
        if (n <= 1) return;
        // Wraps both ways: with n = 5, index 0 and delta -1 gives (0 - 1 + 5) % 5 = 4, and index 4
        // and delta +1 gives 0. Adding n keeps the left operand non-negative when delta is -1.
        index = (index + delta + n) % n;
        play();
    }

    private void togglePause() {
        // The choice comes from VLC's current state, and the icon then shows the action the next
        // press will take.
        boolean pause = player.isPlaying();
        if (pause) player.pause(); else player.play();
        playPause.setImageResource(pause ? R.drawable.ic_play : R.drawable.ic_pause);
        showInfo();
    }

    private void seek(long delta) {
        long len = player.getLength();
        // Clamps the target to [0, length]; when the length is unknown (0 or less) only the lower
        // bound applies. At 5 s, rewinding 10 s seeks to 0.
        long t = Math.max(0, player.getTime() + delta);
        player.setTime(len > 0 ? Math.min(t, len) : t);
        showInfo();
    }

    /** Mostra a barra (número, nome e o programa no ar) e some depois de alguns segundos. */
    private void showInfo() {
        if (list.isEmpty()) return;
        Channel c = list.get(index);
        infoName.setText(vod ? c.name : c.number + "  " + c.name);
        if (vod) infoProg.setText("");
        else {
            Program p = Repo.liveProgram(EPG, c.id);
            infoProg.setText(p == null ? getString(R.string.no_epg)
                    : p.title + "   " + hm.format(p.startMs) + " – " + hm.format(p.stopMs));
        }
        info.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideInfo);
        ui.postDelayed(hideInfo, INFO_MS);
        // The clock is restarted so it updates at once and then every second while the bar is
        // visible.
        if (vod) { ui.removeCallbacks(tick); tick.run(); }
    }

    private void showTime() {
        if (timeView != null) timeView.setText(clock(player.getTime()) + " / " + clock(player.getLength()));
    }

    private static String clock(long ms) {
        // Example: 3 725 000 ms is 3725 s, shown as "1:02:05"; 65 000 ms is shown as "01:05";
        // negative times count as 0.
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Up and down change the item in both modes, and returning true keeps the system from
            // moving focus.
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_CHANNEL_UP: move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_CHANNEL_DOWN: move(1); return true;
        }
        // OK, left and right are handled only in VOD mode; for live TV they fall through to super.
        if (vod) switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: togglePause(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_REWIND: seek(-SEEK_MS); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seek(SEEK_MS); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    /** Volta a tocar o item atual ao abrir e ao retornar para a tela. */
    @Override protected void onResume() { super.onResume(); play(); }

    @Override protected void onPause() {
        // The clock stops and playback ends when the screen is left; onResume calls play() again,
        // which loads the item from the start.
        ui.removeCallbacks(tick);
        try { player.stop(); } catch (Exception ignored) { }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Drops pending hideInfo and tick runs, then releases the player before the LibVLC
        // instance it was created from.
        ui.removeCallbacksAndMessages(null);
        try { if (player != null) { player.release(); player = null; } } catch (Exception ignored) { }
        try { if (libVLC != null) { libVLC.release(); libVLC = null; } } catch (Exception ignored) { }
        super.onDestroy();
    }
}
