/*
 * Static theme helpers shared across screens: palette constants, dp conversion, and gradient
 * backgrounds. `wrap` combines a background with a top glow and system-bar padding, and `header`
 * pairs an accent bar and title with a back chip built by `chip`. It also provides checks for
 * touch and screen height, a category-name cleaner, a poster column count, rounded-corner clipping
 * and a 2:3 poster image view. Every member is static except the `Poster` view.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Helpers de tema compartilhado (paleta UAUTV sobre fundo escuro). */
final class UI {
    /**
     * The private constructor keeps the class non-instantiable.
     */
    private UI() {}

    static final int BG1    = 0xFF15101A;
    static final int BG0    = 0xFF0C0A0F;
    static final int ACCENT = 0xFFFF6A00;
    static final int ACCENT2= 0xFFFF9A3C;
    static final int MUTED  = 0xFF9B8FA8;
    static final int TEXT   = 0xFFF4EEF7;
    static final int DEEP   = 0xFFD5160A;

    /**
     * Rounds to the nearest pixel; 18 dp at density 2.0 gives 36.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /**
     * Returns a new drawable on each call, so views never share one mutable background.
     */
    static GradientDrawable bg() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BG1, BG0});
    }

    static GradientDrawable panel(Context c) {
        GradientDrawable p =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1A1420, 0xFF120D17});
        // The corner radius and stroke width are given in dp and converted for the context's
        // density.
        p.setCornerRadius(dp(c, 18)); p.setStroke(dp(c, 1), 0x26FF6A00); return p;
    }

    /** Envolve o conteúdo com o gradiente e aplica padding dos system bars. */
    static FrameLayout wrap(Activity a, View content) {
        FrameLayout root = new FrameLayout(a);
        root.setBackground(bg());
        View orb = new View(a);
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The glow is centred horizontally at the top edge, fading outward.
        glow.setGradientCenter(0.5f, 0.0f);
        glow.setColors(new int[]{ 0x33FF6A00, 0x00FF6A00 });
        glow.setGradientRadius(dp(a, 520));
        orb.setBackground(glow);
        // The glow view is added before the content, so the frame draws it behind; its height is
        // limited to 340 dp at the top.
        root.addView(orb, new FrameLayout.LayoutParams(MATCH_PARENT, dp(a, 340)));
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Insets are applied to the outer frame, so the glow and the content are both padded
        // together.
        fitBars(root);
        return root;
    }

    static void fitBars(final View v) {
        // Padding equals the system-window insets on each side.
        v.setOnApplyWindowInsetsListener((view, in) -> {
            view.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
                    in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            // The insets are consumed so child views do not apply the same padding again.
            return in.consumeSystemWindowInsets();
        });
    }

    /** Cabeçalho de página: barra de acento + título + chip "Voltar". */
    static View header(final Activity a, String title) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, dp(a, 4));
        View bar = new View(a);
        GradientDrawable g = new GradientDrawable();
        g.setColor(ACCENT); g.setCornerRadius(dp(a, 2)); bar.setBackground(g);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(a, 5), dp(a, 30)); bl.rightMargin = dp(a, 14);
        row.addView(bar, bl);
        TextView t = new TextView(a); t.setText(title); t.setTextColor(TEXT);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26); t.setLetterSpacing(-0.01f);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        row.addView(t);
        View gap = new View(a);
        // A zero-width view with weight 1 takes the leftover width, pushing the chip to the right
        // edge.
        row.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        final TextView back = chip(a, "‹ Voltar", a::onBackPressed);
        // Kept out of D-pad focus so the screen's own content gets it; a tap still triggers back.
        back.setFocusable(false);
        row.addView(back);
        return row;
    }

    /** Chip de ação. */
    static TextView chip(final Activity a, String text, final Runnable onPress) {
        TextView b = new TextView(a); b.setText(text); b.setTextColor(TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); b.setTypeface(b.getTypeface(), Typeface.BOLD);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(a, 14), dp(a, 8), dp(a, 14), dp(a, 8));
        b.setFocusable(true); b.setClickable(true);
        // This single drawable is mutated by the focus listener, so it is captured as final.
        final GradientDrawable base = new GradientDrawable();
        base.setColor(0x26FFFFFF); base.setCornerRadius(dp(a, 99)); base.setStroke(dp(a, 1), 0x22FFFFFF);
        b.setBackground(base);
        // On focus the chip fills with the accent colour and gets a 2 dp white stroke; losing
        // focus restores the translucent fill and the 1 dp stroke.
        b.setOnFocusChangeListener((v, f) -> {
            base.setColor(f ? ACCENT : 0x26FFFFFF);
            base.setStroke(dp(a, f ? 2 : 1), f ? 0xFFFFFFFF : 0x22FFFFFF);
        });
        b.setOnClickListener(x -> onPress.run());
        return b;
    }

    /** Aparelho com toque? A TV raramente tem touchscreen. */
    static boolean hasTouch(Context c) {
        return c.getResources().getConfiguration().touchscreen !=
               Configuration.TOUCHSCREEN_NOTOUCH;
    }

    /** Tela pequena (altura abaixo de 520dp)? */
    static boolean compact(Context c) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        // Height is compared in dp: 1080 px at density 2.0 is 540 dp, which is not compact; 720 px
        // at density 2.0 is 360 dp, which is compact.
        return m.heightPixels / m.density < 520;
    }

    /** Limpa o nome longo da categoria de VOD ("FILMES | AÇÃO" -> "AÇÃO"). */
    static String catName(String raw) {
        // Case-insensitively removes one leading prefix word followed by `:`, `|`, `-` or `–` and
        // the surrounding spaces; "Séries - Drama" becomes "Drama". Names without such a prefix
        // are unchanged.
        String n = raw.replaceFirst("(?iu)^\\s*(filmes|filme|s[ée]ries|vod|canais)\\s*[:|\\-–]\\s*", "");
        // If stripping leaves nothing, as with "Filmes: ", the raw name is kept.
        return n.isEmpty() ? raw : n;
    }

    static int posterColumns(Context c) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        float w = m.widthPixels / m.density;
        // Uses 72% of the width in dp divided by 165 dp per column. At 960 dp this is 691.2 / 165
        // ≈ 4.19, which truncates to 4; the result is then clamped to 3..6.
        int cols = (int) ((w * 0.72f) / 165f);
        cols = Math.max(3, Math.min(6, cols));
        return cols;
    }

    /** Arredonda os cantos da view. */
    static void round(final View v, final int radius) {
        // The radius is converted from dp once, when `round` is called.
        final float r = dp(v.getContext(), radius);
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                // The outline reads the view's current size on each call, so the rounding follows
                // resizes.
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
    }

    /** Capa retangular (~2:3). */
    static final class Poster extends ImageView {
        Poster(Context c) { super(c); }
        /**
         * The height spec is ignored, and the height is always 1.5× the given width using integer
         * division; a width of 200 gives 300.
         */
        @Override protected void onMeasure(int w, int h) {
            int width = MeasureSpec.getSize(w); setMeasuredDimension(width, width * 3 / 2);
        }
    }
}
