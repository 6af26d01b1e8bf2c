/*
 * Checks Repo's playlist cache and its guide loading against the local server. A fetched M3U is
 * written to playlist.m3u in the files dir. It survives a failed load and a reselect of the same
 * list, and it is deleted when another list is selected. Guides are read both gzipped and as plain
 * XMLTV. A 404 or a non-XML answer gives an empty map rather than an error.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.app.uautv.data.Repo;
import br.app.uautv.model.Program;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RepoTest {
    private StandInServer server;
    private final Context ctx = TestEnv.app();

    @Before public void setUp() throws Exception { server = TestEnv.server(); }

    @Test public void theCachedM3uOutlivesFailuresAndGoesOnlyWithAnotherList() throws Exception {
        File cached = new File(ctx.getFilesDir(), "playlist.m3u");
        // List 1 is selected first, so the cache that follows belongs to it.
        Repo.selectPlaylist(ctx, 1);
        // A get.php-like URL without a password fails as Xtream and is then downloaded as M3U.
        assertEquals("Canal Aberto 1", Repo.loadChannels(ctx, server.base + "/data/lista.m3u?get.php&username=demo").get(0).name);
        assertTrue(cached.exists());
        try {
            // The 404 fails with the message "HTTP 404" but leaves the cached 3 channels in place.
            Repo.loadChannels(ctx, server.base + "/data/nada.m3u");
            throw new AssertionError("a 404 list loaded");
        } catch (Exception e) {
            assertEquals("HTTP 404", e.getMessage());
        }
        assertEquals(3, Repo.cachedChannels(ctx).size());
        // Reselecting list 1 keeps the file. Selecting list 2 deletes it, and cachedChannels then
        // returns an empty list.
        Repo.selectPlaylist(ctx, 1);
        assertTrue(cached.exists());
        Repo.selectPlaylist(ctx, 2);
        assertFalse(cached.exists());
        assertTrue(Repo.cachedChannels(ctx).isEmpty());
    }

    @Test public void theGuideReadsGzipAndPlainXmlAndIsEmptyOnErrors() throws Exception {
        Map<String, List<Program>> gz = Repo.loadEpg(ctx, server.xtreamGuide());
        assertEquals(4, gz.get("noticias.uau").size());
        // liveProgram picks the programme on air from the map: Jornal ao Vivo for noticias.uau and
        // null for arena.uau.
        assertEquals("Jornal ao Vivo", Repo.liveProgram(gz, "noticias.uau").title);
        assertNull(Repo.liveProgram(gz, "arena.uau"));
        assertEquals(3, Repo.loadEpg(ctx, server.base + "/data/guia.xml").get("aberta1.uau").size());
        assertTrue(Repo.loadEpg(ctx, server.base + "/data/nada.xml").isEmpty());
        // A stream file is not a guide, and it also yields an empty map rather than an exception.
        assertTrue(Repo.loadEpg(ctx, server.base + "/data/sinal.ts").isEmpty());
    }
}
