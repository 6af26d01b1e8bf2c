/*
 * Drives PlayerActivity directly. open() fills the static CHANNELS and an empty EPG, while the
 * intent carries only the index and the vod flag. The first test checks the starting index and
 * that the D-pad and channel keys step through the list with wrap-around. The second test, in vod
 * mode, checks pause and 10-second seeking on the libVLC MediaPlayer.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import br.app.uautv.model.Channel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.videolan.libvlc.MediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private StandInServer server;

    @Before public void setUp() throws Exception { server = TestEnv.server(); }

    private static PlayerActivity open(int index, boolean vod, Channel... items) {
        PlayerActivity.CHANNELS = Arrays.asList(items);
        PlayerActivity.EPG = Collections.emptyMap();
        Intent it = new Intent(TestEnv.app(), PlayerActivity.class).putExtra("index", index);
        if (vod) it.putExtra("vod", true);
        return TestEnv.open(PlayerActivity.class, it);
    }

    /**
     * Gives the URI of the media loaded into the player, which tells which list item is playing.
     */
    private static String playing(PlayerActivity p) { return p.player.getMedia().getUri().toString(); }

    private static void key(PlayerActivity p, int code) {
        // Each key must be consumed, otherwise the test fails here.
        assertTrue(p.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    @Test public void playsTheItemAtItsIndexAndMovesThroughTheListWithWrap() throws Exception {
        Channel[] chs = new Channel[3];
        String[] ids = {"101", "999", "201"};
        // Items 0 and 2 point at streams 101 and 201. Item 1 uses id 999, and after switching to
        // it the player must show its cannot-play message.
        for (int i = 0; i < 3; i++) chs[i] = new Channel("", "Canal " + (i + 1), "", "", server.base + "/demo/demo123/" + ids[i]);
        PlayerActivity p = open(2, false, chs);
        assertEquals(chs[2].url, playing(p));
        // The wait ends once the first stream plays and the loading text is gone, before any key
        // is sent.
        TestEnv.until(() -> p.player.isPlaying() && !TestEnv.texts(p).contains("Carregando…"));
        // Starting at index 2 of 3: down wraps to 0, channel up wraps back to 2, and up goes to 1.
        // Down moves forward, while channel up and up move back.
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(chs[0].url, playing(p));
        key(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(chs[2].url, playing(p));
        key(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(chs[1].url, playing(p));
        TestEnv.until(() -> TestEnv.texts(p).contains("Não foi possível reproduzir este conteúdo"));
    }

    @Test public void inVodModePauseAndSeekReachThePlayer() throws Exception {
        // Touch mode is turned off, as on a remote-driven device, so D-pad keys are handled as
        // focus navigation.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        PlayerActivity p = open(0, true, new Channel("", "Perseguição Final", "", "", server.base + "/movie/demo/demo123/501.mp4"));
        MediaPlayer mp = p.player;
        // The wait ends when playback runs and the total time "1:35:00" appears in the position
        // text.
        TestEnv.until(() -> mp.isPlaying() && TestEnv.texts(p).contains("/ 1:35:00"));
        // A centre press, down then up, pauses the player.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(mp.isPlaying());
        long t = mp.getTime();
        // While paused, time changes only by seeking: right moves t forward by 10 000 ms, and
        // rewind moves it back by the same amount.
        key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(t + 10_000, mp.getTime());
        key(p, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(t, mp.getTime());
        key(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        TestEnv.until(mp::isPlaying);
        assertTrue(mp.getTime() >= t);
    }
}
