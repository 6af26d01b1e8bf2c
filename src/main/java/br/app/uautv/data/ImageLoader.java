/*
 * Shows channel logos in ImageViews. load tags the view with the URL and serves a hit from a
 * memory LRU cache. On a miss it shows the placeholder and fetches on one of three background
 * threads. fetch downloads the bytes, reads the bounds first and then decodes a downsampled
 * bitmap. The result is cached and posted to the main thread, but it is applied only if the view's
 * tag still equals that URL, so a recycled row never shows another channel's logo.
 */
package br.app.uautv.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carregador de logos leve (tipo um Glide mínimo, sem dependência):
 * baixa numa thread de fundo, faz cache em memória (LRU), decodifica reduzido
 * pra não estourar RAM, e descarta o resultado se a view foi reciclada pro outro canal.
 */
public final class ImageLoader {

    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
            };

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void load(final String url, final ImageView view, int placeholderRes) {
        // The tag is set before any early return. A pending fetch for an older URL then sees a
        // mismatch even when the new URL is empty or already cached.
        view.setTag(url);
        if (url == null || url.isEmpty()) { view.setImageResource(placeholderRes); return; }

        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageResource(placeholderRes);

        POOL.execute(() -> {
            final Bitmap bmp = fetch(url);
            // A failed download is not cached, so the next load of the same URL tries again.
            if (bmp == null) return;
            CACHE.put(url, bmp);
            MAIN.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bmp); });
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = Http.open(url);
            if (c.getResponseCode() / 100 != 2) return null;
            byte[] data = Http.readAll(new BufferedInputStream(c.getInputStream()));
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // With a 360 target, a 1920x1080 logo gives s=4 (1920 and 960 both exceed 720, 480
            // does not), so it decodes at 480x270.
            opts.inSampleSize = sample(opts.outWidth, opts.outHeight, 360);
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static int sample(int w, int h, int target) {
        int s = 1;
        while (w / s > target * 2 || h / s > target * 2) s *= 2;
        return s;
    }
}
