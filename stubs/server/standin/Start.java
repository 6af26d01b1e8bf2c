// The app's start on this machine (see the README): starts the stand-in server of stubs/ on
// 127.0.0.1 (port: -Dstandin.port, 8088), points the panel setting (uautv.panel) at it and opens the
// launcher's activity under Robolectric, the Android host here, as the launcher's intent opens it.
// It then follows each screen that opens and prints the texts of its visible views, until the menu
// opens or -Dstandin.minutes (10) have passed.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("standin.port", 8088), new File("stubs"));
        System.setProperty("uautv.panel", server.base);
        System.out.println("Painel e listas (stand-in): " + server.base + "   lista Xtream: " + server.xtreamList());
        Context app = RuntimeEnvironment.getApplication();
        Activity a = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long end = System.currentTimeMillis() + Long.getLong("standin.minutes", 10) * 60000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // The app's clock runs with the real one, so its delays and polls happen in real time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            String now = "== " + a.getClass().getSimpleName() + "\n" + texts(a.getWindow().getDecorView());
            if (!now.equals(shown)) System.out.println(shown = now);
            if (a.getClass().getSimpleName().equals("MenuActivity")) break;
            Intent next = Shadows.shadowOf(a).getNextStartedActivity();
            if (next != null) a = open(next);
        }
        server.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The texts of the visible views under v, one a line. */
    public static String texts(View v) {
        if (!v.isShown()) return "";
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            return t.isEmpty() ? "" : "   " + t.replace("\n", "\n   ") + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
