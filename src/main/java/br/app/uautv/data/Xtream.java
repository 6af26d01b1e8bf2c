/*
 * Turns a playlist URL that carries username and password query parameters into an Xtream API
 * client: the constructor derives the server base, the raw credentials and an authenticated
 * player_api.php endpoint. Each fetch method appends an action to that endpoint, downloads JSON
 * through Http.getString and maps it to model objects. Playable URLs are built as
 * base/kind/user/pass/id.extension, so the constructor's fields are shared by every method.
 */
package br.app.uautv.data;

import android.net.Uri;
import android.util.Base64;

import br.app.uautv.model.Cat;
import br.app.uautv.model.Channel;
import br.app.uautv.model.Episode;
import br.app.uautv.model.Program;
import br.app.uautv.model.Series;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente Xtream Codes (player_api.php). */
public final class Xtream {
    private final String base, api, user, pass;
    /**
     * True only when both username and password query parameters were found; any parse exception
     * leaves it false.
     */
    public final boolean valid;

    public Xtream(String url) {
        String b = "", u = "", p = "", a = "";
        boolean v = false;
        try {
            if (url != null && url.contains("username=")) {
                Uri uri = Uri.parse(url);
                b = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
                u = uri.getQueryParameter("username");
                p = uri.getQueryParameter("password");
                a = b + "/player_api.php?username=" + enc(u) + "&password=" + enc(p);
                v = u != null && p != null;
            }
        } catch (Exception ignored) {}
        // Assigning from locals sets each final field exactly once even after an exception; user
        // or pass may still be null when the query lacks that parameter.
        base = b;
        user = u;
        pass = p;
        api = a;
        valid = v;
    }

    /**
     * Percent-encodes for a query string, e.g. "a b&c" becomes "a+b%26c"; on any failure the input
     * is returned unchanged.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception ignored) { return s; }
    }

    /**
     * extra must already begin with "&" and be encoded; a body that is not a JSON array makes the
     * JSONArray constructor throw.
     */
    private JSONArray arr(String action, String extra) throws Exception {
        String js = Http.getString(api + "&action=" + action + (extra == null ? "" : extra));
        return new JSONArray(js);
    }

    /**
     * Missing category_id or category_name become empty strings through optString.
     */
    private List<Cat> cats(String action) throws Exception {
        JSONArray a = arr(action, null);
        List<Cat> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            out.add(new Cat(o.optString("category_id"), o.optString("category_name")));
        }
        return out;
    }

    public List<Cat> vodCategories() throws Exception { return cats("get_vod_categories"); }
    public List<Cat> seriesCategories() throws Exception { return cats("get_series_categories"); }

    /**
     * number is i + 1 from the response index, so skipped entries leave gaps: if element 0 has no
     * id, the first channel added gets number 2.
     */
    public List<Channel> vod(String catId) throws Exception {
        JSONArray a = arr("get_vod_streams", "&category_id=" + enc(catId));
        List<Channel> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String sid = o.optString("stream_id");
            // optString renders a JSON null as the text "null", so both missing and null ids are
            // dropped.
            if (sid.isEmpty() || "null".equals(sid)) continue;
            String ext = o.optString("container_extension", "mp4");
            // Example: stream 123 with extension "mkv" plays from base/movie/user/pass/123.mkv;
            // the extension defaults to mp4 only when the key is absent.
            String url = base + "/movie/" + user + "/" + pass + "/" + sid + "." + ext;
            Channel c = new Channel("", o.optString("name"), o.optString("stream_icon"), "Filmes", url);
            c.number = i + 1;
            out.add(c);
        }
        return out;
    }

    public List<Series> series(String catId) throws Exception {
        JSONArray a = arr("get_series", "&category_id=" + enc(catId));
        List<Series> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            String sid = o.optString("series_id");
            if (sid.isEmpty() || "null".equals(sid)) continue;
            out.add(new Series(sid, o.optString("name"), o.optString("cover")));
        }
        return out;
    }

    public List<Episode> episodes(String seriesId) throws Exception {
        // Uma única chamada à API traz todas as temporadas.
        JSONObject root = new JSONObject(Http.getString(api + "&action=get_series_info&series_id=" + enc(seriesId)));
        // Episodes are grouped under season-number keys; no such object yields an empty list.
        JSONObject eps = root.optJSONObject("episodes");
        List<Episode> out = new ArrayList<>();
        if (eps == null) return out;

        // Temporadas em ordem numérica crescente.
        Iterator<String> it = eps.keys();
        List<String> keys = new ArrayList<>();
        while (it.hasNext()) keys.add(it.next());
        // Numeric order keeps "1","2","10" in that order where plain string order would give
        // "1","10","2"; a pair that is not both numeric falls back to string comparison.
        Collections.sort(keys, (a, b) -> {
            try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
            catch (Exception e) { return a.compareTo(b); }
        });

        for (String sKey : keys) {
            JSONArray a = eps.optJSONArray(sKey);
            if (a == null) continue;
            // A non-numeric season key is reported as season 0.
            int season = 0; try { season = Integer.parseInt(sKey); } catch (Exception ignored) {}
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String eid = o.optString("id");
                if (eid.isEmpty()) continue;
                String ext = o.optString("container_extension", "mp4");
                String title = o.optString("title");
                // Example: season 2 with episode_num 5 and no title becomes "T2 E5".
                if (title.isEmpty()) title = "T" + season + " E" + o.optString("episode_num");
                String url = base + "/series/" + user + "/" + pass + "/" + eid + "." + ext;
                out.add(new Episode(title, season, url));
            }
        }
        return out;
    }

    // ------ EPG / Catch-up (timeshift) -----

    /** Programação de um canal, via API Xtream. */
    public List<Program> epg(String streamId) throws Exception {
        String js = Http.getString(api + "&action=get_simple_data_table&stream_id=" + enc(streamId));
        JSONObject root = new JSONObject(js);
        JSONArray arr = root.optJSONArray("epg_listings");
        List<Program> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // Timestamps arrive in seconds and become milliseconds, e.g. 1700000000 to
            // 1700000000000.
            long s = o.optLong("start_timestamp") * 1000L;
            long e = o.optLong("stop_timestamp") * 1000L;
            // Entries without a start time are skipped; the stop time is not checked.
            if (s <= 0) continue;
            String title = o.optString("title");
            // Titles are decoded from Base64 as UTF-8; if decoding fails the raw text is kept.
            try { title = new String(Base64.decode(title, Base64.DEFAULT), "UTF-8"); } catch (Exception ignored) {}
            out.add(new Program(streamId, s, e, title, ""));
        }
        return out;
    }

    /** URL de timeshift (catch-up) de um programa, no formato Xtream. */
    public String timeshiftUrl(String streamId, long startMs, int durationMin) {
        // Formatted in the device's default time zone as year-month-day, a colon, then
        // hour-minute.
        String stamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(startMs));
        // durationMin is the requested length in minutes, placed before the start stamp.
        return base + "/timeshift/" + user + "/" + pass + "/" + durationMin + "/" + stamp + "/" + streamId + ".ts";
    }
}
