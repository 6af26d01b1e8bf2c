package br.app.uautv.data;

import br.app.uautv.model.Playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resposta do painel: config do device + a LISTA SELECIONADA (uma única, escolhida no painel). */
public final class Config {
    public final String mac, key;
    public final String site;
    public final List<Playlist> playlists;   // todas que o cliente tem
    public final Playlist selected;          // a escolhida pro dispositivo
    public final boolean tvActive;
    public final String m3uUrl, epgUrl;      // da lista selecionada
    public final String message;

    private Config(String mac, String key, String site, List<Playlist> playlists, long selectedId,
                   String message) {
        // Null text fields become empty strings, and a missing or empty site falls back to the
        // built-in panel URL.
        this.mac = mac == null ? "" : mac;
        this.key = key == null ? "" : key;
        this.site = (site == null || site.isEmpty()) ? "https://panel.example" : site;
        this.playlists = Collections.unmodifiableList(playlists);
        Playlist sel = null;
        // There is no break, so if several playlists share selectedId, the last one wins.
        for (Playlist p : playlists) if (p.id == selectedId) { sel = p; }
        // se o id indicado não existe na lista, cai pra primeira
        if (sel == null && !playlists.isEmpty()) sel = playlists.get(0);
        this.selected = sel;
        // With no playlists at all, selected is null, tvActive is false and both URLs are empty.
        this.tvActive = sel != null;
        this.m3uUrl = sel == null ? "" : sel.url;
        this.epgUrl = sel == null ? "" : sel.epgUrl;
        this.message = message == null ? "" : message;
    }

    /** host do painel, sem o esquema e sem barras no fim. */
    public String siteHost() {
        return site.replaceFirst("^https?://", "").replaceAll("/+$", "");
    }

    /**
     * Missing fields read as "" or 0 through the opt getters. A missing playlists array gives an
     * empty list, but an entry that is not an object throws.
     */
    public static Config fromJson(String json, long selectedId) throws Exception {
        JSONObject o = new JSONObject(json);
        List<Playlist> pl = new ArrayList<>();
        JSONArray arr = o.optJSONArray("playlists");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                pl.add(new Playlist(p.optLong("id"), p.optString("name"), p.optString("url"),
                        p.optString("epg_url")));
            }
        }
        return new Config(o.optString("mac"), o.optString("key"), o.optString("site"), pl,
                selectedId, o.optString("message"));
    }
}
