/*
 * Clicks each tile of MenuActivity in turn and checks which activity the resulting intent starts,
 * pairing labels and screens by index. A tile is taken to be the parent of the first view showing
 * its label. None of the intents may carry DeviceActivity.EXTRA_ACTIVATION.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    @Test public void eachTileStartsItsScreen() {
        MenuActivity a = TestEnv.open(MenuActivity.class);
        String[] labels = {"TV ao Vivo", "Filmes", "Séries", "Replay", "Favoritos", "Minhas listas"};
        Class<?>[] screens = {MainActivity.class, MoviesActivity.class, SeriesActivity.class,
                ReplayActivity.class, FavoritesActivity.class, DeviceActivity.class};
        for (int i = 0; i < labels.length; i++) {
            ((View) TestEnv.withText(a, labels[i]).get(0).getParent()).performClick();
            Intent it = TestEnv.started(a);
            // The label is the failure message, so a failure names the tile that went wrong.
            assertEquals(labels[i], screens[i].getName(), it.getComponent().getClassName());
            assertFalse(it.hasExtra(DeviceActivity.EXTRA_ACTIVATION));
        }
    }
}
