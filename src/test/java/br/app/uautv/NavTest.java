/*
 * Checks that Nav makes focus wrap around at the ends of lists and grids, and how UI.catName trims
 * a category name. shown() places a view holding a given number of identical items in a bare
 * activity and focuses it. press() selects a position, sends one key-down and returns the new
 * selection. The looper is idled after each step so posted layout and selection changes take
 * effect.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NavTest {
    private static <T extends AbsListView> T shown(T v, int items) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The items are identical strings, because only their count matters.
        v.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, Collections.nCopies(items, "item")));
        a.setContentView(v);
        v.requestFocus();
        ShadowLooper.idleMainLooper();
        return v;
    }

    private static int press(AbsListView v, int from, int key) {
        v.setSelection(from);
        ShadowLooper.idleMainLooper();
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        ShadowLooper.idleMainLooper();
        return v.getSelectedItemPosition();
    }

    @Test public void listsRollOverAtBothEnds() {
        ListView lv = new ListView(TestEnv.app());
        Nav.setup(lv);
        shown(lv, 3);
        // With 3 items, down from the last item wraps to 0 and up from 0 wraps to 2.
        assertEquals(0, press(lv, 2, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(2, press(lv, 0, KeyEvent.KEYCODE_DPAD_UP));
    }

    @Test public void gridsRollOverInTheSameColumnClampedToAShortLastRow() {
        GridView gv = new GridView(TestEnv.app());
        gv.setNumColumns(4);
        Nav.setup(gv, 4);
        shown(gv, 10);
        // Ten items in 4 columns form rows 0-3, 4-7 and 8-9. Up from 3 targets column 3 of the
        // short last row and is clamped to 9. Up from 0 lands on 8, and down from 9 (column 1)
        // wraps to 1.
        assertEquals(9, press(gv, 3, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(8, press(gv, 0, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1, press(gv, 9, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test public void catNameDropsOneLeadingCategoryWord() {
        // Only one leading word and its separator (" | " or ": ") are removed. A prefix with
        // nothing after it stays whole, and a name with no separator is unchanged.
        assertEquals("AÇÃO", UI.catName("FILMES | AÇÃO"));
        assertEquals("DRAMA", UI.catName("SÉRIES | DRAMA"));
        assertEquals("Drama", UI.catName("séries: Drama"));
        assertEquals("FILMES | ", UI.catName("FILMES | "));
        assertEquals("Ação e Aventura", UI.catName("Ação e Aventura"));
    }
}
