/*
 * Checks where the splash screen sends the device. It goes to the menu when the panel is reachable
 * and holds a list for the device. It goes to DeviceActivity with EXTRA_ACTIVATION set when no
 * list was added or the panel is offline.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Every test starts with a reachable server that has no registered devices.
     */
    @Before public void setUp() throws Exception { TestEnv.server(); }

    /**
     * Waits until the splash finishes itself, then returns the intent of the screen it started.
     */
    private static Intent next() throws Exception {
        SplashActivity a = TestEnv.open(SplashActivity.class);
        TestEnv.until(a::isFinishing);
        return TestEnv.started(a);
    }

    @Test public void opensTheMenuWhenTheDeviceHasAList() throws Exception {
        TestEnv.addXtreamList();
        SplashActivity a = TestEnv.open(SplashActivity.class);
        // The logo is found by position, as the second child of the layout's root, so changing
        // that layout breaks this line.
        ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(R.drawable.logo_header, shadowOf(logo.getDrawable()).getCreatedFromResId());
        TestEnv.until(a::isFinishing);
        assertEquals(MenuActivity.class.getName(), TestEnv.started(a).getComponent().getClassName());
    }

    @Test public void opensActivationWithoutAListOrWithoutThePanel() throws Exception {
        Intent withoutList = next();
        assertEquals(DeviceActivity.class.getName(), withoutList.getComponent().getClassName());
        assertTrue(withoutList.getBooleanExtra(DeviceActivity.EXTRA_ACTIVATION, false));

        // With the server stopped the panel can't be reached. server() right after brings it back
        // on the same port.
        TestEnv.offline();
        Intent withoutPanel = next();
        TestEnv.server();
        assertEquals(DeviceActivity.class.getName(), withoutPanel.getComponent().getClassName());
        assertTrue(withoutPanel.getBooleanExtra(DeviceActivity.EXTRA_ACTIVATION, false));
    }
}
