/*
 * Drives FavoritesActivity through three states: empty, holding two entries, and after one entry
 * is removed. Favourites are stored with Favorites.toggle and the activity is opened again
 * afterwards, so it sees the stored list. A row click starts PlayerActivity with the row index as
 * the "index" extra and the favourites shared through PlayerActivity.CHANNELS. A long press
 * removes the row from storage and from the shown list.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import br.app.uautv.data.Favorites;
import br.app.uautv.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
    /**
     * Finds the ListView somewhere under the activity's decor view through TestEnv.listIn, so no
     * view id is needed.
     */
    private static ListView list(FavoritesActivity a) {
        return TestEnv.listIn(a.getWindow().getDecorView());
    }

    @Test public void listsOpensAndRemovesFavourites() throws Exception {
        FavoritesActivity empty = TestEnv.open(FavoritesActivity.class);
        assertTrue(TestEnv.texts(empty).contains("Nenhum favorito ainda."));

        Favorites.toggle(TestEnv.app(), new Channel("a", "Canal A", "", "G", "http://127.0.0.1/a"));
        Favorites.toggle(TestEnv.app(), new Channel("b", "Canal B", "", "G", "http://127.0.0.1/b"));
        FavoritesActivity a = TestEnv.open(FavoritesActivity.class);
        ListView list = list(a);
        assertEquals(2, list.getCount());
        // Position 1 is Canal B, the second channel toggled in. The player must therefore get
        // index 1, and CHANNELS at index 1 must carry that channel's URL.
        list.performItemClick(null, 1, 1);
        Intent it = TestEnv.started(a);
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("index", -1));
        assertEquals("http://127.0.0.1/b", PlayerActivity.CHANNELS.get(1).url);

        // A long press on row 0 removes Canal A, so both the stored list and a freshly read
        // adapter drop from 2 entries to 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, Favorites.list(a).size());
        assertEquals(1, list(a).getCount());
    }
}
