/*
 * Ties the panel, the playlist and the EPG together. loadConfig posts the device identity, caches
 * the raw reply in config.json and records the chosen playlist id. selectPlaylist deletes
 * playlist.m3u whenever that id changes, so the next loadChannels downloads again. loadChannels
 * tries the Xtream JSON API for get.php URLs and otherwise downloads the M3U into playlist.m3u,
 * which cachedChannels parses offline. loadEpg fetches XMLTV (gzip or plain), and liveProgram
 * looks up the current programme in that map.
 */
package br.app.uautv.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import br.app.uautv.model.Channel;
import br.app.uautv.model.Program;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configurador mínimo: pega a lista (m3u) definida NO PAINEL e cacheia pra abrir offline. */
public final class Repo {

    /** Registra o device no painel (mac + secret) e recebe a config. */
    public static Config loadConfig(Context ctx) throws Exception {
        JSONObject body = new JSONObject();
        body.put("mac", DeviceId.mac(ctx));
        body.put("secret", DeviceId.secret(ctx));
        body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("app_version", appVersion(ctx));
        // The raw reply is stored before parsing, so cachedConfig can rebuild the same Config
        // offline.
        String json = Http.postJson(panelBase() + "/api/device", body.toString());
        cache(ctx, "config.json", json.getBytes("UTF-8"));
        // Config falls back to the first playlist when the stored id (0 if none) is absent. For
        // example, stored 0 with playlists 7 and 9 selects 7. The next line saves 7 and deletes
        // playlist.m3u because the id changed.
        Config cfg = Config.fromJson(json, selectedPlaylist(ctx));
        if (cfg.selected != null) selectPlaylist(ctx, cfg.selected.id); // grava a escolhida
        return cfg;
    }

    /** Config em cache (abre offline). */
    public static Config cachedConfig(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), "config.json");
            // Returns null when there is no cached file or when it fails to parse.
            if (f.exists())
                return Config.fromJson(new String(readFile(f), "UTF-8"), selectedPlaylist(ctx));
        } catch (Exception ignored) {}
        return null;
    }

    // ---- playlist escolhida (entre as que o cliente tem) ----
    /** id da playlist em uso (0 = nenhuma gravada). */
    public static long selectedPlaylist(Context ctx) {
        return ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getLong("playlist", 0);
    }

    /** grava a playlist escolhida; se mudou, apaga o M3U em cache pra recarregar. */
    public static void selectPlaylist(Context ctx, long id) {
        // The same id is a no-op, which keeps the cached M3U.
        if (id == selectedPlaylist(ctx)) return;
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("playlist", id).apply();
        new File(ctx.getFilesDir(), "playlist.m3u").delete();
    }

    private static String appVersion(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Carrega os canais, preferindo a API Xtream (JSON) quando a URL é um get.php com username.
     * Cai pro download do M3U se a Xtream falhar.
     */
    public static List<Channel> loadChannels(Context ctx, String m3uUrl) throws Exception {
        if (m3uUrl == null || m3uUrl.isEmpty()) throw new Exception("sem lista");
        // Xtream is detected by substrings anywhere in the URL.
        if (m3uUrl.contains("get.php") && m3uUrl.contains("username=")) {
            // Any Xtream failure (network, JSON, or the "no channels" exception) falls through to
            // downloading the same URL as M3U.
            try { return loadXtreamLive(m3uUrl); } catch (Exception ignored) {}
        }
        File out = new File(ctx.getFilesDir(), "playlist.m3u");
        File tmp = new File(ctx.getFilesDir(), "playlist.m3u.tmp");
        HttpURLConnection c = Http.open(m3uUrl);
        try {
            if (c.getResponseCode() / 100 != 2) throw new Exception("HTTP " + c.getResponseCode());
            try (InputStream in = new BufferedInputStream(c.getInputStream());
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
        } finally { c.disconnect(); }
        if (out.exists()) out.delete();
        tmp.renameTo(out);
        return parseM3uFile(out);
    }

    /**
     * Converte um "get.php?...username=" pra API Xtream (player_api.php): busca as categorias e os
     * canais ao vivo e monta as URLs de stream com o login do cliente.
     */
    private static List<Channel> loadXtreamLive(String m3u) throws Exception {
        Uri u = Uri.parse(m3u);
        String base = u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        String user = u.getQueryParameter("username");
        String pass = u.getQueryParameter("password");
        if (user == null || pass == null) throw new Exception("xtream sem user/pass");
        // Credentials are URL-encoded in this query but used unencoded in the stream path below.
        String api = base + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass);

        Map<String, String> cats = new HashMap<>();
        JSONArray c = new JSONArray(Http.getString(api + "&action=get_live_categories"));
        for (int i = 0; i < c.length(); i++) {
            JSONObject o = c.getJSONObject(i);
            cats.put(o.optString("category_id"), o.optString("category_name"));
        }
        JSONArray s = new JSONArray(Http.getString(api + "&action=get_live_streams"));
        List<Channel> out = new ArrayList<>(s.length());
        for (int i = 0; i < s.length(); i++) {
            JSONObject o = s.getJSONObject(i);
            String sid = o.optString("stream_id");
            // A skipped item still uses up its index, so the fallback number i + 1 can have gaps.
            if (sid.isEmpty() || "null".equals(sid)) continue; // ignora itens sem stream_id
            String nome = o.optString("name");
            String logo = o.optString("stream_icon");
            String epgId = o.optString("epg_channel_id");
            // A stream whose category is not in the category list is grouped under "Canais".
            String grupo = cats.get(o.optString("category_id"));
            String url = base + "/" + user + "/" + pass + "/" + sid;
            Channel ch = new Channel(epgId, nome, logo,
                    grupo != null ? grupo : "Canais", url);
            ch.number = o.optInt("num", i + 1);
            ch.streamId = sid;
            ch.archive = o.optInt("tv_archive", 0) == 1;
            ch.archiveDays = o.optInt("tv_archive_duration", 0);
            out.add(ch);
        }
        // An empty result throws, so loadChannels tries the M3U download instead.
        if (out.isEmpty()) throw new Exception("xtream sem canais");
        return out;
    }

    private static String enc(String v) {
        // If encoding fails, the raw value is used.
        try { return URLEncoder.encode(v, "UTF-8"); } catch (Exception e) { return v; }
    }

    /** Carrega da lista em cache (abre offline). */
    public static List<Channel> cachedChannels(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), "playlist.m3u");
            if (f.exists()) return parseM3uFile(f);
        } catch (Exception ignored) {}
        return new ArrayList<>();
    }

    private static List<Channel> parseM3uFile(File f) throws Exception {
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
            return M3uParser.parse(r);
        }
    }

    /** Baixa e parseia o EPG (xmltv.xml ou .xml.gz). Chamar em thread de fundo. */
    public static Map<String, List<Program>> loadEpg(Context ctx, String epgUrl) {
        if (epgUrl == null || epgUrl.isEmpty()) return Collections.emptyMap();
        HttpURLConnection c = null;
        try {
            c = Http.open(epgUrl);
            if (c.getResponseCode() / 100 != 2) return Collections.emptyMap();
            PushbackInputStream pb =
                    new PushbackInputStream(new BufferedInputStream(c.getInputStream()), 2);
            // Peeks at two bytes and pushes them back, b1 first and then b0, so the stream starts
            // unchanged. The 2-byte pushback buffer fits both.
            int b0 = pb.read(), b1 = pb.read();
            if (b1 != -1) pb.unread(b1);
            if (b0 != -1) pb.unread(b0);
            // assinatura gzip: 0x1f 0x8b
            InputStream in = (b0 == 0x1f && b1 == 0x8b) ? new GZIPInputStream(pb) : pb;
            return XmltvParser.parse(in);
        } catch (Exception e) {
            // Any failure, including malformed XML, gives an empty map, the same as having no EPG
            // URL.
            return Collections.emptyMap();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The LinkedHashMap keeps groups in the order they first appear, and channels keep list order
     * within each group.
     */
    public static LinkedHashMap<String, List<Channel>> byGroup(List<Channel> all) {
        LinkedHashMap<String, List<Channel>> m = new LinkedHashMap<>();
        for (Channel c : all) {
            List<Channel> g = m.get(c.group);
            if (g == null) { g = new ArrayList<>(); m.put(c.group, g); }
            g.add(c);
        }
        return m;
    }

    /** Programa que está no ar agora pra um tvg-id (ou null). */
    public static Program liveProgram(Map<String, List<Program>> epg, String tvgId) {
        List<Program> l = epg.get(tvgId);
        if (l == null) return null;
        long now = System.currentTimeMillis();
        // Returns the first programme in document order that isLiveAt reports as on air now.
        for (Program p : l) if (p.isLiveAt(now)) return p;
        return null;
    }

    // ---- helpers ----
    private static void cache(Context ctx, String name, byte[] data) {
        // Overwrites the file; write errors are ignored.
        try (FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), name))) {
            fos.write(data);
        } catch (Exception ignored) {}
    }

    private static byte[] readFile(File f) throws Exception {
        try (FileInputStream fis = new FileInputStream(f)) { return Http.readAll(fis); }
    }

    public static String model() { return Build.MODEL; }

    /** Base do painel embutida no build. */
    public static String panelBase() {
        // Value of the uautv.panel system property, or the built-in default.
        return BuildConfig.PANEL_BASE;
    }
}
