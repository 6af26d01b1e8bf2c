/*
 * Checks Config.fromJson against small panel answers: the stored playlist id is chosen, an unknown
 * id falls back to the first list, and missing playlists or an empty site get defaults.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import br.app.uautv.data.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Two playlists, ids 5 and 7, each with its own url and epg_url, so the test can tell which
     * one was picked.
     */
    private static final String TWO = "{\"mac\":\"aa\",\"site\":\"https://painel.exemplo/\",\"playlists\":["
            + "{\"id\":5,\"name\":\"A\",\"url\":\"http://a\",\"epg_url\":\"http://a/epg\"},"
            + "{\"id\":7,\"name\":\"B\",\"url\":\"http://b\",\"epg_url\":\"http://b/epg\"}]}";

    @Test public void theStoredListIsSelectedAndAnUnknownIdFallsBackToTheFirst() throws Exception {
        Config seven = Config.fromJson(TWO, 7);
        assertEquals(7, seven.selected.id);
        assertEquals("http://b", seven.m3uUrl);
        assertEquals("http://b/epg", seven.epgUrl);
        // Id 9 matches neither list, so the first one, id 5, is expected.
        Config unknown = Config.fromJson(TWO, 9);
        assertEquals(5, unknown.selected.id);
        assertEquals("http://a", unknown.m3uUrl);
        assertEquals("painel.exemplo", unknown.siteHost());
    }

    @Test public void noListsIsInactiveAndAnEmptySiteFallsBack() throws Exception {
        // With no playlists the URLs are empty strings rather than null, and the empty site is
        // replaced by a default one.
        Config c = Config.fromJson("{\"mac\":\"aa\",\"site\":\"\"}", 0);
        assertFalse(c.tvActive);
        assertNull(c.selected);
        assertEquals("", c.m3uUrl);
        assertEquals("", c.epgUrl);
        assertEquals("https://panel.example", c.site);
        assertEquals("panel.example", c.siteHost());
    }
}
