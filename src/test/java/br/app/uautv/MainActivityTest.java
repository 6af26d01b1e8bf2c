/*
 * Exercises MainActivity, the live TV screen, against a local HTTP server. It covers loading
 * Xtream and M3U lists, the group dialog opened with the left key, preview playback, the programme
 * guide, favourites, the offline cache, and leaving while a list loads. Private fields are read by
 * name through TestEnv.field (preview, epg, epgItems, channelList, curChannels, channels, tbCat,
 * tbNumber), so renaming any of them breaks these tests. held() starts a second server that delays
 * its answers on a latch, letting a test decide when a list or guide arrives.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.app.uautv.data.Favorites;
import br.app.uautv.data.Http;
import br.app.uautv.model.Channel;
import br.app.uautv.model.Program;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.videolan.libvlc.MediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before public void setUp() throws Exception { server = TestEnv.server(); }

    /** Opens live TV and waits for its guide, its preview and, when the list has one, the XMLTV guide. */
    private static MainActivity live(boolean withGuide) throws Exception {
        MainActivity a = TestEnv.open(MainActivity.class);
        // The preview player is created later, so it is checked for null before isPlaying. With
        // withGuide set, the epg map must also be non-empty before the activity is returned.
        TestEnv.until(() -> TestEnv.field(a, "preview") != null && TestEnv.<MediaPlayer>field(a, "preview").isPlaying()
                && (!withGuide || !TestEnv.<Map<?, ?>>field(a, "epg").isEmpty()));
        return a;
    }

    /** An address that answers with what target serves only once release is counted down. */
    private static String held(String target, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // Every request waits here until the latch reaches zero. An interrupt is swallowed, so
            // the answer is still sent.
            try { release.await(); } catch (InterruptedException e) { }
            byte[] b;
            // The body is fetched from target only after release, then sent with status 200 and
            // its exact length.
            try (InputStream in = new URL(target).openStream()) { b = Http.readAll(in); }
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        // The context at "/" matches every path, so "/held" is only a label.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/held";
    }

    private static String previewUrl(MainActivity a) throws Exception {
        // Gives the URI of the media loaded into the preview player, which tells which stream is
        // being previewed.
        return TestEnv.<MediaPlayer>field(a, "preview").getMedia().getUri().toString();
    }

    private static String text(MainActivity a, String field) throws Exception {
        return TestEnv.<TextView>field(a, field).getText().toString();
    }

    @Test public void anXtreamListShowsItsFirstGroupPreviewAndProgrammes() throws Exception {
        TestEnv.addXtreamList();
        MainActivity a = live(false);
        // The first group is Notícias, its first channel is number 1, and the preview plays stream
        // 101 under the account path.
        assertEquals("Notícias", text(a, "tbCat"));
        assertEquals("1", text(a, "tbNumber"));
        assertEquals(server.base + "/demo/demo123/101", previewUrl(a));
        TestEnv.until(() -> TestEnv.<List<?>>field(a, "epgItems").size() == 4);

        ListView list = TestEnv.field(a, "channelList");
        // Moving the selection, with no click, is enough to switch the number and the preview to
        // channel 2 (stream 102). That channel's programme list then holds a single entry.
        list.setSelection(1);
        TestEnv.until(() -> text(a, "tbNumber").equals("2") && previewUrl(a).endsWith("/102"));
        TestEnv.until(() -> TestEnv.<List<Program>>field(a, "epgItems").size() == 1);
        assertEquals("Mercado Aberto", TestEnv.<List<Program>>field(a, "epgItems").get(0).title);
    }

    @Test public void leftOpensTheGroupsAndAChoiceSwitchesTheList() throws Exception {
        TestEnv.addXtreamList();
        MainActivity a = live(false);
        // The left key must be consumed (return true) and must show a dialog of groups.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView groups = TestEnv.listIn(d.getWindow().getDecorView());
        // The rows are an all-channels entry followed by each group with its channel count, and
        // the total equals the sum: 5 = 2 + 2 + 1.
        String[] names = {"Todos os canais", "Notícias", "Esportes", "Infantil"};
        String[] counts = {"5", "2", "2", "1"};
        for (int i = 0; i < names.length; i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            assertEquals(1, TestEnv.withText(row, names[i]).size());
            assertEquals(1, TestEnv.withText(row, counts[i]).size());
        }
        // Row 2 is Esportes. Choosing it closes the dialog, retitles the bar, narrows curChannels
        // to its 2 channels and moves the preview to stream 201.
        groups.performItemClick(null, 2, 2);
        assertFalse(d.isShowing());
        assertEquals("Esportes", text(a, "tbCat"));
        assertEquals(2, TestEnv.<List<?>>field(a, "curChannels").size());
        TestEnv.until(() -> previewUrl(a).endsWith("/201"));
    }

    @Test public void okOpensThePlayerAtThatChannelWithTheGuideOnAir() throws Exception {
        TestEnv.addXtreamList();
        MainActivity a = live(true);
        ListView list = TestEnv.field(a, "channelList");
        // OK on row 1 opens the player at index 1 with no vod extra. CHANNELS is the very list
        // object held in curChannels.
        list.performItemClick(null, 1, 1);
        Intent it = TestEnv.started(a);
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("index", -1));
        assertFalse(it.hasExtra("vod"));
        assertSame(TestEnv.field(a, "curChannels"), PlayerActivity.CHANNELS);

        // The player, opened from the same intent, shows channel 2's number and name together with
        // its on-air programme. That programme is only known because live(true) waited for the
        // guide.
        PlayerActivity p = TestEnv.open(PlayerActivity.class, it);
        String shown = TestEnv.texts(p);
        assertTrue(shown, shown.contains("2  UAU Economia"));
        assertTrue(shown, shown.contains("Mercado Aberto"));
    }

    @Test public void aGuideThatArrivesLateReachesTheOpenPlayerAndTheSelectedChannel() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Only the guide URL is held here, so the channels load at once while the guide waits for
        // release.
        TestEnv.addList("Demo", server.xtreamList(), held(server.xtreamGuide(), release));
        MainActivity a = live(false);
        TestEnv.<ListView>field(a, "channelList").performItemClick(null, 1, 1);
        PlayerActivity p = TestEnv.open(PlayerActivity.class, TestEnv.started(a));
        // Before release the open player shows the no-guide text.
        assertTrue(TestEnv.texts(p).contains(p.getString(R.string.no_epg)));
        release.countDown();
        View screen = ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        // The screen is tapped repeatedly until the on-air title appears, which shows that a guide
        // arriving after the player opened still reaches it.
        TestEnv.until(() -> screen.performClick() && TestEnv.texts(p).contains("Mercado Aberto"));

        TestEnv.server();
        CountDownLatch release2 = new CountDownLatch(1);
        // The same check for a plain M3U list whose XMLTV guide is held: the selected channel's
        // epgItems fill only after release.
        TestEnv.addList("Abertos", server.base + "/data/lista.m3u", held(server.base + "/data/guia.xml", release2));
        MainActivity m3u = live(false);
        release2.countDown();
        TestEnv.until(() -> TestEnv.<List<Program>>field(m3u, "epgItems").size() > 0);
    }

    @Test public void leavingWhileTheListLoadsStartsNothingAfterwards() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Here the list itself is held, so the activity is destroyed before any channel arrives.
        TestEnv.addList("Demo", held(server.xtreamList(), release), server.xtreamGuide());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause().stop().destroy();
        release.countDown();
        // The sleep lets the held answer go out, and idling the looper runs whatever was posted.
        // The preview must still be null, so nothing started after destroy.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, TestEnv.field(c.get(), "preview"));
    }

    @Test public void openingThePlayerWhileThePreviewStillOpensStopsIt() throws Exception {
        TestEnv.addXtreamList();
        MainActivity a = TestEnv.open(MainActivity.class);
        // This waits only until media is set, when the preview may still be opening, not until it
        // plays.
        TestEnv.until(() -> TestEnv.field(a, "preview") != null && TestEnv.<MediaPlayer>field(a, "preview").getMedia() != null);
        TestEnv.<ListView>field(a, "channelList").performItemClick(null, 0, 0);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After OK on row 0, the preview must have stopped even though it was still opening.
        assertFalse(TestEnv.<MediaPlayer>field(a, "preview").isPlaying());
    }

    @Test public void aLongPressTogglesTheFavouriteStar() throws Exception {
        TestEnv.addXtreamList();
        MainActivity a = live(false);
        ListView list = TestEnv.field(a, "channelList");
        Channel first = (Channel) list.getItemAtPosition(0);
        // Each long press toggles the favourite. The star in a freshly built row-0 view follows
        // the stored state.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(Favorites.isFav(a, first.url));
        assertEquals(1, TestEnv.withText(list.getAdapter().getView(0, null, list), "★").size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertFalse(Favorites.isFav(a, first.url));
        assertEquals(0, TestEnv.withText(list.getAdapter().getView(0, null, list), "★").size());
    }

    @Test public void aPlainM3uListLoadsAndOpensOfflineFromTheCache() throws Exception {
        // An empty guide URL means this list has no guide.
        TestEnv.addList("Abertos", server.base + "/data/lista.m3u", "");
        MainActivity a = live(false);
        assertEquals("Abertos", text(a, "tbCat"));
        assertEquals(3, TestEnv.<List<?>>field(a, "channels").size());
        // The preview uses the first M3U entry's URL exactly as given, query string included.
        assertEquals(server.base + "/data/sinal.ts?canal=1", previewUrl(a));

        // With the network cut, a new activity still shows the same name and 3 channels, read from
        // the cache written by the first load. TestEnv.server() is called again once channelList
        // exists, before the checks.
        TestEnv.offline();
        MainActivity offline = TestEnv.open(MainActivity.class);
        TestEnv.until(() -> TestEnv.field(offline, "channelList") != null);
        TestEnv.server();
        assertEquals("Abertos", text(offline, "tbCat"));
        assertEquals(3, TestEnv.<List<?>>field(offline, "channels").size());
    }

    @Test public void withoutAListOrWithAnEmptyListItSaysSo() throws Exception {
        MainActivity inactive = TestEnv.open(MainActivity.class);
        String tvInactive = inactive.getString(R.string.tv_inactive);
        TestEnv.until(() -> TestEnv.texts(inactive).contains(tvInactive));

        // This URL answers 404, as RepoTest shows for nada.m3u, so the list error text must
        // appear.
        TestEnv.addList("Quebrada", server.base + "/data/nada.m3u", "");
        MainActivity empty = TestEnv.open(MainActivity.class);
        String errList = empty.getString(R.string.err_list);
        TestEnv.until(() -> TestEnv.texts(empty).contains(errList));
    }
}
