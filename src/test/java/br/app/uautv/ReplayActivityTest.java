/*
 * Checks ReplayActivity against an Xtream list. The side list holds two channels, and the first
 * one's programmes come newest first. A programme click opens PlayerActivity in vod mode on a
 * timeshift URL that the player can play. A plain M3U list gets a no-replay message instead.
 * Destroying the activity while a newly chosen channel loads must not throw.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import br.app.uautv.model.Channel;
import br.app.uautv.model.Program;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReplayActivityTest {
    private StandInServer server;

    @Before public void setUp() throws Exception { server = TestEnv.server(); }

    @Test public void archiveChannelsShowAiredProgrammesNewestFirstAndPlayOne() throws Exception {
        TestEnv.addXtreamList();
        ReplayActivity a = TestEnv.open(ReplayActivity.class);
        // Loading is done once progs holds the first channel's 3 programmes.
        TestEnv.until(() -> TestEnv.<List<?>>field(a, "progs").size() == 3);
        List<Channel> chans = TestEnv.field(a, "chans");
        assertEquals(2, chans.size());
        assertEquals("UAU Notícias", chans.get(0).name);
        assertEquals("UAU Esporte", chans.get(1).name);
        List<Program> progs = TestEnv.field(a, "progs");
        // Newest first: Jornal ao Vivo comes before the two earlier programmes.
        assertEquals("Jornal ao Vivo", progs.get(0).title);
        assertEquals("Bom Dia UAU", progs.get(1).title);
        assertEquals("Jornal da Madrugada", progs.get(2).title);

        ListView progList = TestEnv.field(a, "progList");
        // Row 1 is Bom Dia UAU. The index extra points into CHANNELS, whose entry holds that
        // programme's timeshift URL.
        progList.performItemClick(null, 1, 1);
        Intent it = TestEnv.started(a);
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getBooleanExtra("vod", false));
        String url = PlayerActivity.CHANNELS.get(it.getIntExtra("index", -1)).url;
        // The expected path is /timeshift/demo/demo123/90/, then a start time shaped
        // dddd-dd-dd:dd-dd, then /101.ts. Dots in base are escaped so the regex matches them
        // literally.
        assertTrue(url, url.matches(server.base.replace(".", "\\.") + "/timeshift/demo/demo123/90/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts"));
        PlayerActivity p = TestEnv.open(PlayerActivity.class, it);
        TestEnv.until(p.player::isPlaying);
    }

    @Test public void aPlainM3uListHasNoReplay() throws Exception {
        TestEnv.addList("Abertos", server.base + "/data/lista.m3u", "");
        ReplayActivity a = TestEnv.open(ReplayActivity.class);
        TestEnv.until(() -> TestEnv.texts(a).contains("Esta lista não suporta Replay."));
    }

    @Test public void leavingWhileAChosenChannelWaitsToLoadDoesNotCrash() throws Exception {
        TestEnv.addXtreamList();
        ActivityController<ReplayActivity> c = Robolectric.buildActivity(ReplayActivity.class).setup();
        ReplayActivity a = c.get();
        TestEnv.until(() -> TestEnv.<List<?>>field(a, "progs").size() == 3);
        // Choosing the second channel starts a load. The activity is then destroyed and the looper
        // run for a second, so any late result arrives after destroy.
        TestEnv.<ListView>field(a, "sideList").setSelection(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
