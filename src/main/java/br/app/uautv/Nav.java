package br.app.uautv;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

/** Helpers de navegação com rollover (volta ao 1º/último) para listas e grades. */
public final class Nav {

    /** Rollover vertical para uma ListView. */
    public static void setup(ListView lv) {
        lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        lv.setDrawSelectorOnTop(false);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down wraps, so one press never moves twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int n = lv.getCount();
            if (n <= 1) return false;
            int pos = lv.getSelectedItemPosition();
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos >= n - 1) {
                lv.setSelection(0);
                return true;
            }
            // pos <= 0 also covers -1 when nothing is selected.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos <= 0) {
                lv.setSelection(n - 1);
                return true;
            }
            // Returning false leaves in-list movement to the view.
            return false;
        });
    }

    /** Rollover para uma GridView de {@code columns} colunas. */
    public static void setup(GridView gv, int columns) {
        gv.setCacheColorHint(Color.TRANSPARENT);
        gv.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int n = gv.getCount();
            if (n == 0) return false;
            int pos = gv.getSelectedItemPosition();
            // First index of the last row; columns must be positive. For n=10, columns=4: (9/4)*4
            // = 8, so the last row holds 8 and 9.
            int lastRow = ((n - 1) / columns) * columns;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos >= lastRow) {
                gv.setSelection(pos % columns);              // volta ao topo (mesma coluna)
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos < columns) {
                // Clamps when the last row is short: pos=3 with lastRow=8 gives 11, clamped to 9.
                // With nothing selected (-1) it goes to the first column.
                gv.setSelection(Math.min(lastRow + (Math.max(pos, 0) % columns), n - 1)); // volta à base
                return true;
            }
            return false;
        });
    }
}
