/*
 * Shows the saved favourite channels and lets the user play or remove them. build reads the
 * favourites from Favorites and shows either a hint, when there are none, or a list whose rows
 * show number, logo and name. Selecting a row hands the whole favourites list to PlayerActivity
 * through its static fields, with an empty EPG map, and passes the row position as "index". A long
 * press toggles the channel out of the favourites and calls build again, rebuilding the screen
 * from stored state.
 */
package br.app.uautv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.app.uautv.data.Favorites;
import br.app.uautv.data.ImageLoader;
import br.app.uautv.model.Channel;

import java.util.Collections;
import java.util.List;

// Seção dedicada aos favoritos.
public class FavoritesActivity extends Activity {

    private LinearLayout root;
    /**
     * Snapshot taken by build; the adapter and both listeners index into it, and it is reread on
     * every build.
     */
    private List<Channel> favs;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setPadding(dp(40), dp(26), dp(40), dp(14));
        setContentView(UI.wrap(this, root));
        build();
    }

    private void build() {
        // Clearing first lets build run again after a removal without stacking a second header or
        // list.
        root.removeAllViews();
        favs = Favorites.list(this);
        root.addView(UI.header(this, "Favoritos"), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        if (favs.isEmpty()) {
            TextView empty = label("Nenhum favorito ainda.\nNa TV ao Vivo, segure OK em um canal para favoritar.", 18, 0xFFFFFFFF);
            empty.setPadding(0, dp(30), 0, 0);
            root.addView(empty);
            return;
        }

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setAdapter(adapter = new Adapter());
        list.setOnItemClickListener((p, v, pos, id) -> {
            // The static fields are set before the start so the player sees this list; pos is a
            // position in favs, so the index points at the tapped channel.
            PlayerActivity.CHANNELS = favs;
            PlayerActivity.EPG = Collections.emptyMap();
            Intent it = new Intent(this, PlayerActivity.class);
            it.putExtra("index", pos);
            startActivity(it);
        });
        Nav.setup(list);
        // Returning true consumes the long press so the click does not also start playback; the
        // rebuild creates a new list and adapter.
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Favorites.toggle(this, favs.get(pos));
            Toast.makeText(this, "Removido dos Favoritos", Toast.LENGTH_SHORT).show();
            build();
            return true;
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        lp.topMargin = dp(10);
        root.addView(list, lp);
        // Focus goes to the list so the remote's D-pad starts on the first channel.
        list.requestFocus();
    }

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return favs.size(); }
        @Override public Object getItem(int i) { return favs.get(i); }
        /**
         * Ids are positions, so they only hold until the next build.
         */
        @Override public long getItemId(int i) { return i; }
        @Override
        public View getView(int pos, View v, ViewGroup p) {
            Channel ch = favs.get(pos);
            LinearLayout row = new LinearLayout(FavoritesActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            row.setBackgroundResource(R.drawable.row_bg);

            TextView num = label(String.valueOf(ch.number), 18, UI.ACCENT);
            num.setWidth(dp(48));
            row.addView(num);

            ImageView logo = new ImageView(FavoritesActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // ImageLoader fills the view from ch.logo, with ic_live passed as the fallback
            // drawable.
            ImageLoader.load(ch.logo, logo, R.drawable.ic_live);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(58), dp(42));
            llp.rightMargin = dp(12);
            row.addView(logo, llp);

            row.addView(label(ch.name, 18, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            return row;
        }
    }

    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(40) is 80 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
