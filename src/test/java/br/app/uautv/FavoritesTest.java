/*
 * Checks how Favorites keeps channels in app preferences. The first toggle adds a channel, returns
 * true and keeps its number and archive flag. A second toggle with a channel that differs in
 * everything but the URL removes the entry and returns false. The last test writes a raw JSON
 * array straight into the "uau_fav" preference under "channels" and shows what reading keeps when
 * one element is broken.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.app.uautv.data.Favorites;
import br.app.uautv.model.Channel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private final Context ctx = TestEnv.app();

    @Test public void toggleAddsThenRemovesByUrl() {
        Channel ch = new Channel("x", "Canal X", "", "G", "http://127.0.0.1/x");
        ch.number = 7;
        ch.archive = true;
        // A true result means the channel was added. It is read back to prove that number 7 and
        // archive survive storage.
        assertTrue(Favorites.toggle(ctx, ch));
        assertTrue(Favorites.isFav(ctx, ch.url));
        Channel back = Favorites.list(ctx).get(0);
        assertEquals(7, back.number);
        assertTrue(back.archive);
        // The name, id and group all differ, but the URL is the same, so this counts as the stored
        // favourite and the toggle removes it.
        assertFalse(Favorites.toggle(ctx, new Channel("", "Outro nome", "", "", ch.url)));
        assertFalse(Favorites.isFav(ctx, ch.url));
    }

    @Test public void aBrokenStoredEntryKeepsWhatCameBeforeIt() {
        ctx.getSharedPreferences("uau_fav", Context.MODE_PRIVATE).edit()
                .putString("channels", "[{\"name\":\"A\",\"url\":\"u1\"}, 5, {\"name\":\"B\",\"url\":\"u2\"}]").commit();
        List<Channel> l = Favorites.list(ctx);
        assertEquals(1, l.size());
        assertEquals("A", l.get(0).name);
    }
}
