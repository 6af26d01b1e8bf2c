/*
 * Checks MoviesActivity against an Xtream list. The first category's films fill the grid, and the
 * side list shows that category's name shortened by UI.catName. A grid click opens PlayerActivity
 * in vod mode, with the films list shared as CHANNELS. The second test picks another category and
 * destroys the activity while that category may still be loading; it passes as long as nothing
 * throws.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import br.app.uautv.model.Channel;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoviesActivityTest {
    @Test public void theFirstCategoryShowsItsFilmsAndAClickPlaysOne() throws Exception {
        StandInServer server = TestEnv.server();
        TestEnv.addXtreamList();
        MoviesActivity a = TestEnv.open(MoviesActivity.class);
        // The grid field exists only after loading, and 2 is the first category's film count.
        TestEnv.until(() -> TestEnv.field(a, "grid") != null && TestEnv.<GridView>field(a, "grid").getCount() == 2);
        ListView side = TestEnv.field(a, "sideList");
        // The row reads AÇÃO, the category name without its leading word, as NavTest shows for
        // UI.catName.
        assertEquals(1, TestEnv.withText(side.getAdapter().getView(0, null, side), "AÇÃO").size());
        List<Channel> films = TestEnv.field(a, "items");
        assertEquals("Perseguição Final", films.get(0).name);

        GridView grid = TestEnv.field(a, "grid");
        // Position 1 is the second film. Its URL uses the movie path and ends in the container
        // extension, .mkv here.
        grid.performItemClick(null, 1, 1);
        Intent it = TestEnv.started(a);
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("index", -1));
        assertTrue(it.getBooleanExtra("vod", false));
        // The player gets the same list object as items, not a copy.
        assertSame(films, PlayerActivity.CHANNELS);
        assertEquals(server.base + "/movie/demo/demo123/502.mkv", PlayerActivity.CHANNELS.get(1).url);
    }

    @Test public void leavingWhileAChosenCategoryWaitsToLoadDoesNotCrash() throws Exception {
        TestEnv.server();
        TestEnv.addXtreamList();
        ActivityController<MoviesActivity> c = Robolectric.buildActivity(MoviesActivity.class).setup();
        MoviesActivity a = c.get();
        TestEnv.until(() -> TestEnv.field(a, "grid") != null && TestEnv.<GridView>field(a, "grid").getCount() == 2);
        TestEnv.<ListView>field(a, "sideList").setSelection(1);
        // A short idle lets the new category's load start. The activity is then destroyed and the
        // looper run for a second, so any late result lands after destroy.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
