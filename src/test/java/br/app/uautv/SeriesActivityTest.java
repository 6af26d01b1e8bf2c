/*
 * Drives the series screens against the StandInServer with a device that has the Xtream list. The
 * first test checks the grid and category rows, follows a poster click into SeriesDetailActivity,
 * then follows an episode click into the player. The second test only needs nothing to throw when
 * the screen is destroyed while a chosen category loads.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import br.app.uautv.model.Series;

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
public class SeriesActivityTest {
    @Test public void categoriesPostersEpisodesAndThePlayer() throws Exception {
        StandInServer server = TestEnv.server();
        TestEnv.addXtreamList();
        SeriesActivity a = TestEnv.open(SeriesActivity.class);
        // The grid field is read by reflection and is null until the screen builds it, so the null
        // check must come first. A count of one means the first category's series have arrived.
        TestEnv.until(() -> TestEnv.field(a, "grid") != null && TestEnv.<GridView>field(a, "grid").getCount() == 1);
        ListView side = TestEnv.field(a, "sideList");
        // getView with a null convertView builds a fresh row, so the check does not depend on
        // which rows the ListView has laid out.
        assertEquals(1, TestEnv.withText(side.getAdapter().getView(0, null, side), "DRAMA").size());
        assertEquals(1, TestEnv.withText(side.getAdapter().getView(1, null, side), "COMÉDIA").size());
        assertEquals("Cidade Partida", TestEnv.<List<Series>>field(a, "items").get(0).name);

        // A null view at position 0 with id 0 is enough to fire the grid's item listener.
        TestEnv.<GridView>field(a, "grid").performItemClick(null, 0, 0);
        Intent open = TestEnv.started(a);
        assertEquals(SeriesDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("701", open.getStringExtra("series_id"));

        SeriesDetailActivity d = TestEnv.open(SeriesDetailActivity.class, open);
        TestEnv.until(() -> TestEnv.texts(d).contains("Cidade Partida"));
        String[] rows = {"T1  O Começo", "T1  A Volta", "T2  Novo Rumo"};
        // The row text's direct parent is cast to the episode list, so this works only while each
        // row is a bare TextView placed straight in the ListView.
        ListView eps = (ListView) TestEnv.withText(d, rows[0]).get(0).getParent();
        for (int i = 0; i < rows.length; i++)
            assertEquals(1, TestEnv.withText(eps.getAdapter().getView(i, null, eps), rows[i]).size());
        // The third row must open the player at index 2, with all three episodes loaded into
        // PlayerActivity.CHANNELS and their URLs built from the server base and login.
        eps.performItemClick(null, 2, 2);
        Intent play = TestEnv.started(d);
        assertEquals(2, play.getIntExtra("index", -1));
        assertTrue(play.getBooleanExtra("vod", false));
        assertEquals(3, PlayerActivity.CHANNELS.size());
        assertEquals(server.base + "/series/demo/demo123/7021.mp4", PlayerActivity.CHANNELS.get(2).url);
    }

    @Test public void leavingWhileAChosenCategoryWaitsToLoadDoesNotCrash() throws Exception {
        TestEnv.server();
        TestEnv.addXtreamList();
        // An ActivityController is kept here, unlike with TestEnv.open, so the screen can be
        // paused, stopped and destroyed by hand.
        ActivityController<SeriesActivity> c = Robolectric.buildActivity(SeriesActivity.class).setup();
        SeriesActivity a = c.get();
        TestEnv.until(() -> TestEnv.field(a, "grid") != null && TestEnv.<GridView>field(a, "grid").getCount() == 1);
        TestEnv.<ListView>field(a, "sideList").setSelection(1);
        // The 100 ms lets the selection be handled before teardown. The second of idling after
        // destroy runs whatever was still posted, and the test passes when nothing throws.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
