/*
 * Checks under Robolectric that DeviceId gives a MAC and a secret with a fixed shape, and that
 * repeated calls return the same values. It also checks that Http.postJson turns a refused request
 * into an IOException whose message carries the status. The refusal comes from registering one MAC
 * with the local server and then posting that MAC again with a different secret.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.app.uautv.data.DeviceId;
import br.app.uautv.data.Http;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    @Test public void macAndSecretKeepTheirFormAndValue() {
        Context ctx = TestEnv.app();
        String mac = DeviceId.mac(ctx), secret = DeviceId.secret(ctx);
        // The MAC must be six lowercase hex pairs joined by colons, such as 02:00:00:00:00:aa. The
        // value itself is the failure message, so a wrong form shows up in the report.
        assertTrue(mac, mac.matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}"));
        assertTrue(secret.length() >= 16);
        assertEquals(mac, DeviceId.mac(ctx));
        assertEquals(secret, DeviceId.secret(ctx));
    }

    @Test public void aRefusedPostSaysHttp403() throws Exception {
        String base = TestEnv.server().base;
        Http.postJson(base + "/api/device", "{\"mac\":\"02:00:00:00:00:aa\",\"secret\":\"um\"}");
        try {
            // This post uses the same MAC with another secret and must be refused. If it returns a
            // body instead, the next line fails the test.
            Http.postJson(base + "/api/device", "{\"mac\":\"02:00:00:00:00:aa\",\"secret\":\"dois\"}");
            throw new AssertionError("refused POST gave a body");
        } catch (IOException e) {
            assertEquals("HTTP 403", e.getMessage());
        }
    }
}
