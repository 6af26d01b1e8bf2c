/*
 * Keeps the favorite channels as one JSON array string in private SharedPreferences. Every read
 * parses the whole array again. toggle reads the list, adds or removes one entry matched by stream
 * URL, and then rewrites the whole array. Each channel is rebuilt with its number, streamId and
 * archive flag, so the saved copy is enough to play it again.
 */
package br.app.uautv.data;

import android.content.Context;
import android.content.SharedPreferences;

import br.app.uautv.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Favoritos locais (nome + logo + url). Casa com o item da lista. */
public final class Favorites {
    private static final String PREF = "uau_fav";
    private static final String KEY = "channels";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static List<Channel> list(Context c) {
        List<Channel> out = new ArrayList<>();
        try {
            // A missing key gives "[]", so the first call returns an empty list. A corrupt stored
            // string is caught below, and the list built so far is returned.
            JSONArray arr = new JSONArray(sp(c).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Channel ch = new Channel(o.optString("id"), o.optString("name"),
                        o.optString("logo"), o.optString("group"), o.optString("url"));
                ch.number = o.optInt("number");
                ch.streamId = o.optString("streamId");
                ch.archive = o.optBoolean("archive");
                out.add(ch);
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static boolean isFav(Context c, String url) {
        // Identity is the url field alone, so two channels with the same URL but different names
        // count as one favorite.
        for (Channel ch : list(c)) if (ch.url.equals(url)) return true;
        return false;
    }

    public static boolean toggle(Context c, Channel ch) {
        List<Channel> all = list(c);
        boolean removed = false;
        for (int i = 0; i < all.size(); i++) {
            // Only the first match is removed. Because toggle adds an entry only when no match
            // exists, it never creates a duplicate URL.
            if (all.get(i).url.equals(ch.url)) { all.remove(i); removed = true; break; }
        }
        if (!removed) all.add(ch);
        save(c, all);
        // True means the channel was just added; false means it was removed.
        return !removed;
    }

    private static void save(Context c, List<Channel> all) {
        JSONArray arr = new JSONArray();
        for (Channel ch : all) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", ch.id); o.put("name", ch.name); o.put("logo", ch.logo);
                o.put("group", ch.group); o.put("url", ch.url); o.put("number", ch.number);
                o.put("streamId", ch.streamId); o.put("archive", ch.archive);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a list()
        // right after toggle already sees the change.
        sp(c).edit().putString(KEY, arr.toString()).apply();
    }
}
