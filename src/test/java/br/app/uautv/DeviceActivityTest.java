/*
 * Drives DeviceActivity through the server from TestEnv.server() in four tests. They cover the
 * activation screen showing the MAC and key and polling until a list exists, and the refusal of a
 * MAC registered with another secret. They also cover the copy and site buttons while offline and
 * after refreshing, and switching playlists in "Minhas listas". Each asynchronous result is
 * awaited with TestEnv.until.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.app.uautv.data.Config;
import br.app.uautv.data.DeviceId;
import br.app.uautv.data.Http;
import br.app.uautv.data.Repo;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private StandInServer server;

    /**
     * Each test starts from TestEnv.server(), and that server's base URL builds the expected texts
     * and links.
     */
    @Before public void setUp() throws Exception { server = TestEnv.server(); }

    /**
     * With EXTRA_ACTIVATION the screen polls for a list; without it, it opens as "Minhas listas".
     */
    private static DeviceActivity activation() {
        Intent it = new Intent(TestEnv.app(), DeviceActivity.class).putExtra(DeviceActivity.EXTRA_ACTIVATION, true);
        return TestEnv.open(DeviceActivity.class, it);
    }

    private static TextView status(DeviceActivity a) throws Exception { return TestEnv.field(a, "status"); }

    @Test public void activationShowsTheDeviceAndPollsUntilAListArrives() throws Exception {
        DeviceActivity a = activation();
        TestEnv.until(() -> TestEnv.texts(a).contains("Aguardando você cadastrar uma lista…"));
        Config cfg = Repo.cachedConfig(TestEnv.app());
        String text = TestEnv.texts(a);
        // The screen shows the MAC in upper case, so the stored lowercase value is converted
        // before matching.
        assertTrue(text.contains(DeviceId.mac(TestEnv.app()).toUpperCase()));
        assertTrue(text.contains(cfg.key));
        assertTrue(text.contains("acesse  " + server.base.substring("http://".length())));
        assertTrue(text.contains("Nenhuma lista cadastrada ainda."));

        // The list is added on the server side, and the screen can only notice it on a later poll.
        TestEnv.addXtreamList();
        // Nine seconds of main-looper time stay under the 10 s poll interval, so the screen must
        // not have finished yet. The sleep and the extra idle let any background answer be
        // delivered before that check.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse("polls only every 10 s", a.isFinishing());
        // The next poll sees the list: the screen finishes, shows one list, stores it as selected
        // and opens MenuActivity with CLEAR_TOP.
        TestEnv.until(a::isFinishing);
        ListView lists = TestEnv.field(a, "listView");
        assertEquals(1, lists.getCount());
        assertEquals(Repo.loadConfig(TestEnv.app()).playlists.get(0).id, Repo.selectedPlaylist(TestEnv.app()));
        Intent menu = TestEnv.started(a);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test public void aDeviceWithAnotherSecretIsRefused() throws Exception {
        String mac = DeviceId.mac(TestEnv.app());
        // Registers this MAC with a different secret first, so the screen's own request must end
        // in the not-recognized message.
        Http.postJson(server.base + "/api/device", "{\"mac\":\"" + mac + "\",\"secret\":\"outro\"}");
        DeviceActivity a = activation();
        // Waits past the "Atualizando" text until a final status is shown.
        TestEnv.until(() -> status(a).getText().length() > 0 && !status(a).getText().toString().startsWith("Atualizando"));
        assertEquals("Este aparelho não foi reconhecido pelo servidor. Fale com o suporte.", status(a).getText().toString());
    }

    @Test public void copyTakesMacAndKeyButNotTheDotsAndTheSiteGetsTheMac() throws Exception {
        // Offline, the key field still starts with a dot, and the second Copiar button (the key)
        // must leave the clipboard empty.
        TestEnv.offline();
        DeviceActivity a = activation();
        TestEnv.until(() -> status(a).getText().toString().startsWith("Sem conexão"));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        TestEnv.withText(a, "Copiar").get(1).performClick();
        assertNull("the dots are not copied", cm.getPrimaryClip());

        // TestEnv.server() is called again before Atualizar, and the test waits until keyView no
        // longer starts with the dot.
        TestEnv.server();
        TestEnv.withText(a, "Atualizar").get(0).performClick();
        TestEnv.until(() -> !TestEnv.<TextView>field(a, "keyView").getText().toString().startsWith("·"));
        String key = Repo.cachedConfig(TestEnv.app()).key;
        TestEnv.withText(a, "Copiar").get(1).performClick();
        assertEquals(key, cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Button 0 copies the MAC in upper case, the same form the screen shows.
        TestEnv.withText(a, "Copiar").get(0).performClick();
        String mac = DeviceId.mac(TestEnv.app());
        assertEquals(mac.toUpperCase(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        TestEnv.withText(a, "Abrir o site  ↗").get(0).performClick();
        Intent site = TestEnv.started(a);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site link carries the lowercase MAC as its query parameter.
        assertEquals(server.base + "/dispositivo?mac=" + mac, site.getData().toString());
    }

    @Test public void myListsSwitchesTheListAndCloses() throws Exception {
        TestEnv.addXtreamList();
        TestEnv.addList("Abertos", server.base + "/data/lista.m3u", "");
        // The Xtream list added first is the selected one, so choosing row 1 must switch to the
        // second list.
        assertEquals(server.xtreamList(), Repo.loadConfig(TestEnv.app()).m3uUrl);
        DeviceActivity a = TestEnv.open(DeviceActivity.class);
        assertTrue(TestEnv.texts(a).contains("Minhas listas"));
        ListView lists = TestEnv.field(a, "listView");
        TestEnv.until(() -> lists.getCount() == 2);
        // In this mode, choosing a list only finishes the screen without starting another one, and
        // loadConfig then returns the chosen list's URL.
        lists.performItemClick(null, 1, lists.getItemIdAtPosition(1));
        assertTrue(a.isFinishing());
        assertNull(TestEnv.started(a));
        assertEquals(server.base + "/data/lista.m3u", Repo.loadConfig(TestEnv.app()).m3uUrl);
    }
}
