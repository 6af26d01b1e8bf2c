// Stand-in for the video library (libVLC): play() opens the media's address on a background thread
// and reports Buffering, Playing and Vout on the main thread when it answers, EncounteredError when
// it doesn't. No picture is decoded; the time runs from the clock while playing.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) { this.type = type; this.buffering = buffering; }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener { void onEvent(Event event); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean playing, released;
    private int generation;
    private long time, startedAt, length;

    public MediaPlayer(LibVLC libVLC) { }

    /**
     * Ignores every argument and draws nothing, whereas libVLC attaches its video output to the
     * layout.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { }

    public void setEventListener(EventListener l) { listener = l; }

    public void setMedia(Media m) {
        media = m;
        time = length = 0;
    }

    public Media getMedia() { return media; }

    /** Opens the media's address; a paused player carries on from where it stopped. */
    public void play() {
        if (media == null || released || playing) return;
        final String url = media.uri.toString();
        final int gen = ++generation;
        emit(Event.Buffering, 0f);
        new Thread(() -> {
            boolean ok = false;
            long len = 0;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                ok = c.getResponseCode() / 100 == 2;
                // Seconds, as servers of Ogg and WebM media send it; absent for live streams.
                String d = c.getHeaderField("X-Content-Duration");
                // Here the length comes only from this header, whereas libVLC reads it from the
                // media itself.
                if (d != null) len = Math.round(Double.parseDouble(d) * 1000);
                c.disconnect();
            } catch (Exception ignored) { }
            final boolean answered = ok;
            final long fLen = len;
            main.post(() -> {
                if (gen != generation || released) return;
                if (!answered) { emit(Event.EncounteredError, 0f); return; }
                length = fLen;
                playing = true;
                startedAt = SystemClock.uptimeMillis();
                emit(Event.Buffering, 100f);
                emit(Event.Playing, 0f);
                emit(Event.Vout, 0f);
            });
        }).start();
    }

    public boolean isPlaying() { return playing; }

    public void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
    }

    public void stop() {
        generation++;
        playing = false;
        time = 0;
    }

    public void release() { stop(); released = true; }

    public long getTime() { return playing ? time + SystemClock.uptimeMillis() - startedAt : time; }

    public void setTime(long t) {
        time = Math.max(0, t);
        startedAt = SystemClock.uptimeMillis();
    }

    public long getLength() { return length; }

    private void emit(int type, float buffering) {
        if (listener != null) listener.onEvent(new Event(type, buffering));
    }
}
