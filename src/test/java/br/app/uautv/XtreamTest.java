/*
 * Checks the Xtream client against the StandInServer, building it from the get.php list URL.
 * Episodes must come back in numeric season order. Guide titles must be decoded, and timeshift
 * URLs must take the Xtream path form.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;

import br.app.uautv.data.Xtream;
import br.app.uautv.model.Episode;
import br.app.uautv.model.Program;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XtreamTest {
    @Test public void seasonsSortAsNumbersAndItemsWithoutIdAreSkipped() throws Exception {
        Xtream xt = new Xtream(TestEnv.server().xtreamList());
        List<Episode> eps = xt.episodes("702");
        assertEquals(2, eps.size());
        // Season 2 must come before 10, which shows the seasons are sorted as numbers; sorted as
        // strings, 10 would come first.
        assertEquals(2, eps.get(0).season);
        assertEquals("Mudança", eps.get(0).title);
        assertEquals(10, eps.get(1).season);
        assertEquals("T10 E3", eps.get(1).title);
    }

    @Test public void guideTitlesAreDecodedAndTimeshiftUrlsTakeTheXtreamForm() throws Exception {
        StandInServer server = TestEnv.server();
        Xtream xt = new Xtream(server.xtreamList());
        List<Program> epg = xt.epg("101");
        assertEquals(4, epg.size());
        // The server sends titles Base64-encoded in get_simple_data_table, so a plain title here
        // shows they were decoded.
        assertEquals("Jornal ao Vivo", epg.get(2).title);
        assertEquals("101", epg.get(2).channelId);
        TimeZone tz = TimeZone.getDefault();
        // The stamp in the timeshift URL depends on the default zone, so the zone is pinned to get
        // a fixed expected value. It is restored in finally so other tests keep the machine's
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            assertEquals(server.base + "/timeshift/demo/demo123/45/2026-12-16:20-00/101.ts",
                    xt.timeshiftUrl("101", 1797462000000L, 45));
        } finally { TimeZone.setDefault(tz); }
    }
}
