/*
 * Builds the main menu entirely in code: a vertical page with a logo on top and one horizontal row
 * of six equal tiles below it, each opening its own screen when clicked. tile() creates a tile,
 * adds it to the row and returns it. This lets onCreate keep the first tile and give it focus once
 * the page is shown, so remote-control navigation starts on "TV ao Vivo".
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Menu principal: um bloco por tela (TV ao Vivo, Filmes, Séries, Replay, Favoritos, Minhas listas). */
public class MenuActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(UI.dp(this, 40), UI.dp(this, 26), UI.dp(this, 40), UI.dp(this, 22));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_header);
        logo.setAdjustViewBounds(true);
        page.addView(logo, new LinearLayout.LayoutParams(UI.dp(this, 96), UI.dp(this, 96)));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 makes the row take all the height left under the logo, and CENTER
        // gravity keeps the tiles vertically centred in it.
        page.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        View first = tile(row, "TV ao Vivo", R.drawable.ic_live, MainActivity.class);
        tile(row, "Filmes", R.drawable.ic_movies, MoviesActivity.class);
        tile(row, "Séries", R.drawable.ic_series, SeriesActivity.class);
        tile(row, "Replay", R.drawable.ic_replay, ReplayActivity.class);
        tile(row, "Favoritos", R.drawable.ic_fav, FavoritesActivity.class);
        tile(row, "Minhas listas", R.drawable.ic_refresh, DeviceActivity.class);

        setContentView(UI.wrap(this, page));
        // Focus is requested after setContentView, when the tile is already part of the window's
        // view tree.
        first.requestFocus();
    }

    /** Bloco com ícone e rótulo; o foco pinta como o UI.chip (laranja com borda branca). */
    private View tile(LinearLayout row, String label, int icon, Class<? extends Activity> screen) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(UI.dp(this, 10), UI.dp(this, 14), UI.dp(this, 10), UI.dp(this, 14));
        t.setFocusable(true);
        t.setClickable(true);
        // Each tile gets its own drawable because the focus listener below changes it in place; a
        // shared one would repaint every tile at once.
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x26FFFFFF); bg.setCornerRadius(UI.dp(this, 18)); bg.setStroke(UI.dp(this, 1), 0x22FFFFFF);
        t.setBackground(bg);
        // Focus switches to the UI.ACCENT fill and a 2 dp white stroke, and losing focus restores
        // exactly the idle values set just above, so the two places must be changed together.
        t.setOnFocusChangeListener((v, f) -> {
            bg.setColor(f ? UI.ACCENT : 0x26FFFFFF);
            bg.setStroke(UI.dp(this, f ? 2 : 1), f ? 0xFFFFFFFF : 0x22FFFFFF);
        });
        // Each click starts a new instance of the target screen, and the menu stays under it on
        // the back stack.
        t.setOnClickListener(v -> startActivity(new Intent(this, screen)));

        ImageView img = new ImageView(this);
        img.setImageResource(icon);
        t.addView(img, new LinearLayout.LayoutParams(UI.dp(this, 56), UI.dp(this, 56)));
        TextView name = new TextView(this);
        name.setText(label);
        name.setTextColor(UI.TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, UI.dp(this, 10), 0, 0);
        t.addView(name);

        // Width 0 with weight 1 shares the row evenly among the six tiles, and the 7 dp margin on
        // each side leaves 14 dp between neighbours.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UI.dp(this, 150), 1f);
        lp.setMargins(UI.dp(this, 7), 0, UI.dp(this, 7), 0);
        row.addView(t, lp);
        return t;
    }
}
