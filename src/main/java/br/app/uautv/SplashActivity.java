/*
 * Shows a splash with a gradient background, a radial glow and a logo that scales and fades in.
 * Meanwhile a plain thread loads the config (falling back to the cached one) and decides the next
 * screen: `MenuActivity` when `tvActive` is set, otherwise `DeviceActivity` with the `activation`
 * extra. The switch is delayed so the splash stays up at least 1500 ms from `onCreate`. `go` runs
 * on the main thread, starts the next screen with a fade and finishes the splash.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.app.uautv.data.Config;
import br.app.uautv.data.Repo;

public class SplashActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Taken before the views are built, so layout time counts toward the 1500 ms minimum.
        long startAt = SystemClock.uptimeMillis();
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{UI.BG1, UI.BG0}));
        View orb = new View(this);
        GradientDrawable orbBg = new GradientDrawable();
        orbBg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        orbBg.setGradientCenter(0.5f, 0.5f);
        orbBg.setColors(new int[]{0x55FF6A00, 0x00FF6A00});
        orbBg.setGradientRadius(dp(420));
        orb.setBackground(orbBg);
        root.addView(orb, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView hero = new ImageView(this);
        hero.setImageResource(R.drawable.logo_header);
        hero.setAdjustViewBounds(true);
        FrameLayout.LayoutParams heroLp = new FrameLayout.LayoutParams(dp(240), dp(240));
        heroLp.gravity = Gravity.CENTER;
        root.addView(hero, heroLp);
        setContentView(root);

        // The starting state is set before animating, so the logo grows from 82% scale while
        // fading in from invisible.
        hero.setScaleX(0.82f); hero.setScaleY(0.82f); hero.setAlpha(0f);
        hero.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(620)
            .setInterpolator(new DecelerateInterpolator()).start();
        orb.setAlpha(0f);
        orb.animate().alpha(1f).setDuration(720).start();

        // Resolve onde ir: app ativo -> menu; senão -> device.
        new Thread(() -> {
            Config cfg; try { cfg = Repo.loadConfig(this); } catch (Exception e) { cfg = Repo.cachedConfig(this); }
            // A null config counts as inactive and leads to the device screen.
            final boolean tv = cfg != null && cfg.tvActive;
            // If loading took 400 ms the wait is 1100 ms; if it took 2000 ms, `max` clamps it to 0
            // and `go` runs immediately.
            long wait = Math.max(0, 1500 - (SystemClock.uptimeMillis() - startAt));
            // `go` starts activities, so it must run on the main looper rather than on this worker
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> go(tv), wait);
        }).start();
    }

    private void go(boolean tvActive) {
        // The activity may have been closed or recreated (rotation) during the delay; opening the
        // next screen then is skipped, and a recreated splash opens it once.
        if (isFinishing() || isDestroyed()) return;
        startActivity(tvActive ? new Intent(this, MenuActivity.class)
                               : new Intent(this, DeviceActivity.class).putExtra("activation", true));
        // Replaces the default activity transition with a cross-fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash so Back does not return to it.
        finish();
    }

    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
