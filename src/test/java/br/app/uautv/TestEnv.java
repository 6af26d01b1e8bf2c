/*
 * Helpers that the screen tests share. One StandInServer is kept across tests and emptied on each
 * server() call. The helpers also set up Robolectric activities and run a wait loop that drives
 * the main looper while background HTTP threads work. Others search views by exact text and read
 * private fields by reflection. server() must be called before addList, addXtreamList or offline,
 * which all use the server it holds.
 */
package br.app.uautv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.app.uautv.data.Config;
import br.app.uautv.data.Repo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Start;
import standin.StandInServer;

/** Shared by the tests: the stand-in server, the main looper, and the user's steps on the site. */
final class TestEnv {
    private static StandInServer server;
    /**
     * Holds 0 until the first server is made, so that server takes any free port. Later servers
     * reuse the port, so the base URL and the uautv.panel property stay right after offline().
     */
    private static int port;

    /** The stand-in panel and list server, started on a free port that it keeps, with no device yet. */
    static StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(port, new File("stubs"));
            port = Integer.parseInt(server.base.substring(server.base.lastIndexOf(':') + 1));
            System.setProperty("uautv.panel", server.base);
        }
        // Runs on every call, not only on creation, so each test starts with no registered device
        // and no lists.
        server.reset();
        return server;
    }

    /** Stops the server, so the panel and the lists can't be reached until server() is called. */
    static void offline() {
        // Needs a running server: a second call in a row throws NullPointerException, because the
        // field is already null.
        server.stop();
        server = null;
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) { return open(screen, new Intent(app(), screen)); }

    interface Condition { boolean holds() throws Exception; }

    /** Runs the main looper, its clock included, until ok holds (10 s at most). */
    static void until(Condition ok) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is tested before any idling, so one that already holds returns at once,
        // and any exception it throws reaches the test.
        while (!ok.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each idle moves the looper clock 50 ms and runs what is due. The real sleep gives
            // the HTTP threads time, since the 10 s limit is wall-clock time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static String texts(Activity a) { return Start.texts(a.getWindow().getDecorView()); }

    /** The views under v whose text is exactly s. */
    static List<TextView> withText(View v, String s) {
        List<TextView> out = new ArrayList<>();
        // Searches depth first with v itself included and keeps every match, so tests can assert
        // that exactly one view shows the text.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(withText(((ViewGroup) v).getChildAt(i), s));
        return out;
    }

    static List<TextView> withText(Activity a, String s) { return withText(a.getWindow().getDecorView(), s); }

    /** The first ListView under v. */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** The next activity that a started, or null. */
    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /** Registers this device on the panel, then adds a list to it on the stand-in site. */
    static Config addList(String name, String url, String epgUrl) throws Exception {
        // The MAC and Key must match a device the panel has registered, or the site answers 403.
        // The MAC is uppercased but the site lowercases it, and the Key is compared ignoring case.
        // Neither is URL-encoded.
        Config cfg = Repo.loadConfig(app());
        String form = "mac=" + cfg.mac.toUpperCase() + "&key=" + cfg.key + "&name=" + enc(name)
                + "&url=" + enc(url) + "&epg_url=" + enc(epgUrl);
        HttpURLConnection c = (HttpURLConnection) new URL(server.base + "/dispositivo").openConnection();
        // Writing a body makes the request a POST, which the site needs, because a GET of
        // /dispositivo only returns the HTML form.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        // getResponseCode sends the request. A 403 means the MAC or Key didn't match, and a 400
        // means the URL was empty.
        if (c.getResponseCode() != 200) throw new AssertionError("site refused the list: " + c.getResponseCode());
        return cfg;
    }

    /** The Xtream list of the stand-in catalogue, with its guide. */
    static Config addXtreamList() throws Exception {
        return addList("Demo", server.xtreamList(), server.xtreamGuide());
    }

    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones, and an unknown name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the value.
        return (T) f.get(o);
    }
}
