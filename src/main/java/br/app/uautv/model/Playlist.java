/*
 * Immutable playlist record of numeric id, name, source URL and EPG URL; null text arguments are
 * stored as empty strings.
 */
package br.app.uautv.model;

/** Uma playlist. */
public final class Playlist {
    public final long id;
    public final String name;
    public final String url;
    public final String epgUrl;
    public Playlist(long id, String name, String url, String epgUrl) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.url = url == null ? "" : url;
        this.epgUrl = epgUrl == null ? "" : epgUrl;
    }
}
