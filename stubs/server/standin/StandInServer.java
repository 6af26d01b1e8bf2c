// Stand-in for the two outside servers that the app talks to, on one port of 127.0.0.1:
// - the panel: POST /api/device registers a device (mac + secret) and answers its config; its site,
//   /dispositivo, adds a list to a device whose MAC and Key match (HTML form or a plain POST);
// - the IPTV list provider: player_api.php (Xtream actions), get.php (M3U), xmltv.php (gzip XMLTV),
//   the stream URLs (a few bytes for a known item) and the plain files of stubs/data.
// Every answer is computed from the request, the devices and lists kept in memory and the catalogue
// stubs/catalogue.json (programmes given in minutes from now).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    /** A registered device: the secret it came with, its Key and the lists added on the site. */
    private static final class Device {
        final String secret, key;
        final JSONArray lists = new JSONArray();
        Device(String secret, String key) { this.secret = secret; this.key = key; }
    }

    /** One answer: status, type, body and, for media, its duration in seconds. */
    private static final class Reply {
        final int code; final String type; final byte[] body; long seconds;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public final String base;
    private final HttpServer http;
    private final JSONObject cat;
    private final File data;
    private final String user, pass;
    private final Map<String, Device> devices = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private long nextListId = 1;

    public StandInServer(int port, File stubsDir) throws Exception {
        cat = new JSONObject(new String(Files.readAllBytes(new File(stubsDir, "catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        data = new File(stubsDir, "data");
        user = cat.getString("username");
        pass = cat.getString("password");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    /** Forgets every device and list, as a panel that was just started. */
    public synchronized void reset() { devices.clear(); }

    /** The URL of the catalogue's live list (get.php) and of its guide, with the right login. */
    public String xtreamList() { return base + "/get.php?username=" + user + "&password=" + pass + "&type=m3u_plus"; }
    public String xtreamGuide() { return base + "/xmltv.php?username=" + user + "&password=" + pass; }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/device") && ex.getRequestMethod().equals("POST")) r = device(new JSONObject(body));
            else if (path.equals("/dispositivo")) {
                if (ex.getRequestMethod().equals("POST")) q.putAll(form(body));
                r = ex.getRequestMethod().equals("POST") ? addList(q) : site(q.get("mac"));
            } else if (path.startsWith("/data/")) r = file(path.substring(6));
            else if (path.equals("/player_api.php") || path.equals("/get.php") || path.equals("/xmltv.php")) {
                if (!user.equals(q.get("username")) || !pass.equals(q.get("password"))) r = text(401, "login inválido");
                else if (path.equals("/get.php")) r = new Reply(200, "audio/x-mpegurl", m3u());
                else if (path.equals("/xmltv.php")) r = new Reply(200, "application/gzip", gzip(xmltv()));
                else r = api(q);
            } else r = stream(path.substring(1).split("/"));
        } catch (Exception e) {
            r = text(400, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.seconds > 0) ex.getResponseHeaders().set("X-Content-Duration", String.valueOf(r.seconds));
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    // ---- panel ----

    private synchronized Reply device(JSONObject req) throws Exception {
        String mac = req.getString("mac").toLowerCase(Locale.ROOT), secret = req.getString("secret");
        Device d = devices.get(mac);
        if (d == null) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 6; i++) key.append(KEY_CHARS.charAt(rnd.nextInt(KEY_CHARS.length())));
            devices.put(mac, d = new Device(secret, key.toString()));
        } else if (!d.secret.equals(secret)) return text(403, "aparelho com outro segredo");
        JSONObject o = new JSONObject();
        o.put("mac", mac).put("key", d.key).put("site", base).put("playlists", d.lists).put("message", "");
        return new Reply(200, "application/json; charset=utf-8", o.toString());
    }

    private Reply site(String mac) {
        return html(200, "<h1>Adicionar lista ao aparelho</h1><form method=\"post\" action=\"/dispositivo\">"
                + "<p>MAC <input name=\"mac\" value=\"" + esc(mac == null ? "" : mac) + "\"></p>"
                + "<p>Key <input name=\"key\"></p><p>Nome <input name=\"name\"></p>"
                + "<p>URL da lista <input name=\"url\"></p><p>URL do EPG <input name=\"epg_url\"></p>"
                + "<p><button>Adicionar</button></p></form>");
    }

    private synchronized Reply addList(Map<String, String> f) throws Exception {
        Device d = devices.get(f.getOrDefault("mac", "").trim().toLowerCase(Locale.ROOT));
        if (d == null || !d.key.equalsIgnoreCase(f.getOrDefault("key", "").trim()))
            return html(403, "<p>MAC ou Key não conferem.</p>");
        String url = f.getOrDefault("url", "").trim();
        if (url.isEmpty()) return html(400, "<p>Informe a URL da lista.</p>");
        String name = f.getOrDefault("name", "").trim();
        long id = nextListId++;
        d.lists.put(new JSONObject().put("id", id).put("name", name.isEmpty() ? "Lista " + id : name)
                .put("url", url).put("epg_url", f.getOrDefault("epg_url", "").trim()));
        return html(200, "<p>Lista adicionada. No aparelho, aperte Atualizar.</p>");
    }

    // ---- list provider ----

    private Reply api(Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", "");
        JSONArray out = new JSONArray();
        switch (action) {
            case "get_live_categories": return json(cats("live"));
            case "get_vod_categories": return json(cats("vod"));
            case "get_series_categories": return json(cats("series"));
            case "get_live_streams":
                int num = 1;
                for (JSONObject[] cc : items("live", "channels", null)) {
                    JSONObject c = cc[1];
                    // Sends fewer fields per stream than an Xtream panel, which also sends fields
                    // such as added and custom_sid.
                    out.put(new JSONObject().put("num", num++).put("name", c.getString("name"))
                            .put("stream_type", "live").put("stream_id", c.getInt("stream_id"))
                            .put("stream_icon", base + "/data/canal.png").put("epg_channel_id", c.getString("epg_channel_id"))
                            .put("category_id", cc[0].getString("category_id"))
                            .put("tv_archive", c.getInt("tv_archive")).put("tv_archive_duration", c.optInt("tv_archive_duration")));
                }
                return json(out);
            case "get_vod_streams":
                for (JSONObject[] cc : items("vod", "films", q.get("category_id"))) {
                    JSONObject f = cc[1];
                    out.put(new JSONObject().put("name", f.getString("name")).put("stream_id", f.getInt("stream_id"))
                            .put("stream_icon", base + "/data/filme.png").put("category_id", cc[0].getString("category_id"))
                            .put("container_extension", f.getString("container_extension")));
                }
                return json(out);
            case "get_series":
                for (JSONObject[] cc : items("series", "series", q.get("category_id"))) {
                    JSONObject s = cc[1];
                    out.put(new JSONObject().put("series_id", s.getInt("series_id")).put("name", s.getString("name"))
                            .put("cover", base + "/data/serie.png").put("category_id", cc[0].getString("category_id")));
                }
                return json(out);
            case "get_series_info":
                for (JSONObject[] cc : items("series", "series", null)) {
                    if (!String.valueOf(cc[1].getInt("series_id")).equals(q.get("series_id"))) continue;
                    JSONObject seasons = cc[1].getJSONObject("seasons"), eps = new JSONObject();
                    for (String s : keys(seasons)) {
                        JSONArray list = new JSONArray();
                        JSONArray src = seasons.getJSONArray(s);
                        for (int i = 0; i < src.length(); i++) {
                            JSONObject e = src.getJSONObject(i);
                            list.put(new JSONObject().put("id", e.optString("id"))
                                    .put("episode_num", e.getInt("episode_num")).put("title", e.getString("title"))
                                    .put("container_extension", "mp4").put("season", Integer.parseInt(s)));
                        }
                        eps.put(s, list);
                    }
                    return json(new JSONObject().put("info", new JSONObject().put("name", cc[1].getString("name")))
                            .put("episodes", eps));
                }
                return text(404, "série desconhecida");
            case "get_simple_data_table":
                JSONObject ch = channel(q.get("stream_id"));
                if (ch == null) return text(404, "canal desconhecido");
                Base64.Encoder b64 = Base64.getEncoder();
                for (long[] p : schedule(ch)) {
                    String title = ch.getJSONArray("programmes").getJSONObject((int) p[2]).getString("title");
                    out.put(new JSONObject().put("title", b64.encodeToString(title.getBytes(StandardCharsets.UTF_8)))
                            .put("start_timestamp", p[0] / 1000).put("stop_timestamp", p[1] / 1000));
                }
                return json(new JSONObject().put("epg_listings", out));
            // A missing or unknown action gets a 400 here, whereas an Xtream panel answers a call
            // without an action with the account's user_info and server_info.
            default: return text(400, "ação desconhecida: " + action);
        }
    }

    private String m3u() throws Exception {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (JSONObject[] cc : items("live", "channels", null)) {
            JSONObject c = cc[1];
            sb.append("#EXTINF:-1 tvg-id=\"").append(c.getString("epg_channel_id")).append("\" tvg-logo=\"")
                    .append(base).append("/data/canal.png\" group-title=\"").append(cc[0].getString("category_name"))
                    .append("\",").append(c.getString("name")).append('\n')
                    .append(base).append('/').append(user).append('/').append(pass).append('/')
                    .append(c.getInt("stream_id")).append('\n');
        }
        return sb.toString();
    }

    private String xmltv() throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JSONObject[] cc : items("live", "channels", null)) {
            JSONObject c = cc[1];
            String id = esc(c.getString("epg_channel_id"));
            sb.append("<channel id=\"").append(id).append("\"><display-name>").append(esc(c.getString("name")))
                    .append("</display-name></channel>\n");
            for (long[] p : schedule(c)) {
                sb.append("<programme start=\"").append(fmt.format(new Date(p[0]))).append("\" stop=\"")
                        .append(fmt.format(new Date(p[1]))).append("\" channel=\"").append(id).append("\"><title>")
                        .append(esc(c.getJSONArray("programmes").getJSONObject((int) p[2]).getString("title")))
                        .append("</title></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString();
    }

    /** A known item's stream: /user/pass/id, /movie|series/user/pass/id.ext, /timeshift/user/pass/min/stamp/id.ts. */
    private Reply stream(String[] p) throws Exception {
        int at = p.length == 3 ? 0 : 1;
        if (p.length < 3 || (at == 1 && !p[0].matches("movie|series|timeshift|live"))) return text(404, "não encontrado");
        if (!user.equals(p[at]) || !pass.equals(p[at + 1])) return text(401, "login inválido");
        String id = p[p.length - 1].replaceFirst("\\.\\w+$", "");
        long seconds = 0;
        boolean known = false;
        if (at == 0 || p[0].equals("live")) known = channel(id) != null;
        else if (p[0].equals("timeshift") && p.length == 6) {
            JSONObject c = channel(id);
            known = c != null && c.getInt("tv_archive") == 1;
            seconds = Long.parseLong(p[3]) * 60;
        } else if (p[0].equals("movie")) {
            for (JSONObject[] cc : items("vod", "films", null))
                if (String.valueOf(cc[1].getInt("stream_id")).equals(id)) { known = true; seconds = cc[1].getLong("minutes") * 60; }
        } else if (p[0].equals("series")) {
            for (JSONObject[] cc : items("series", "series", null)) {
                JSONObject seasons = cc[1].getJSONObject("seasons");
                for (String s : keys(seasons))
                    for (int i = 0; i < seasons.getJSONArray(s).length(); i++) {
                        JSONObject e = seasons.getJSONArray(s).getJSONObject(i);
                        if (e.optString("id").equals(id)) { known = true; seconds = e.getLong("minutes") * 60; }
                    }
            }
        }
        if (!known) return text(404, "item desconhecido");
        // The body is one line of text rather than the video an Xtream server streams.
        Reply r = new Reply(200, "video/mp2t", "stand-in " + String.join("/", p) + "\n");
        r.seconds = seconds;
        return r;
    }

    private Reply file(String name) throws Exception {
        File f = new File(data, name);
        if (name.contains("..") || !f.isFile()) return text(404, "arquivo não encontrado");
        byte[] b = Files.readAllBytes(f.toPath());
        if (name.endsWith(".m3u"))
            return new Reply(200, "audio/x-mpegurl", new String(b, StandardCharsets.UTF_8).replace("${base}", base));
        return new Reply(200, name.endsWith(".png") ? "image/png" : "application/octet-stream", b);
    }

    // ---- catalogue ----

    private JSONArray cats(String kind) throws Exception {
        JSONArray out = new JSONArray(), src = cat.getJSONArray(kind);
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            out.put(new JSONObject().put("category_id", c.getString("category_id"))
                    .put("category_name", c.getString("category_name")).put("parent_id", 0));
        }
        return out;
    }

    /** Each item of one kind as {category, item}, only of category catId when it is given. */
    private List<JSONObject[]> items(String kind, String field, String catId) throws Exception {
        List<JSONObject[]> out = new ArrayList<>();
        JSONArray src = cat.getJSONArray(kind);
        for (int i = 0; i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            if (catId != null && !catId.equals(c.getString("category_id"))) continue;
            JSONArray a = c.getJSONArray(field);
            for (int j = 0; j < a.length(); j++) out.add(new JSONObject[]{c, a.getJSONObject(j)});
        }
        return out;
    }

    private JSONObject channel(String streamId) throws Exception {
        for (JSONObject[] cc : items("live", "channels", null))
            if (String.valueOf(cc[1].getInt("stream_id")).equals(streamId)) return cc[1];
        return null;
    }

    /** The channel's programmes as {start ms, stop ms, index}, placed from this minute on. */
    private List<long[]> schedule(JSONObject c) throws Exception {
        long now = System.currentTimeMillis() / 60000 * 60000;
        List<long[]> out = new ArrayList<>();
        JSONArray ps = c.getJSONArray("programmes");
        for (int i = 0; i < ps.length(); i++) {
            long start = now + ps.getJSONObject(i).getLong("start") * 60000;
            out.add(new long[]{start, start + ps.getJSONObject(i).getLong("minutes") * 60000, i});
        }
        return out;
    }

    // ---- helpers ----

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bytes)) { z.write(s.getBytes(StandardCharsets.UTF_8)); }
        return bytes.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", o.toString()); }

    private static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s); }

    private static Reply html(int code, String body) {
        return new Reply(code, "text/html; charset=utf-8",
                "<!doctype html><html><head><meta charset=\"utf-8\"><title>Painel</title></head><body>" + body + "</body></html>");
    }
}
