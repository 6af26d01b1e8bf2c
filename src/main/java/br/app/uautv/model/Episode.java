/*
 * Immutable episode record of title, season number and playback URL; null title or url become
 * empty strings.
 */
package br.app.uautv.model;

/** Um episódio de série. */
public final class Episode {
    public final String title;
    public final int season;
    public final String url;
    public Episode(String title, int season, String url) {
        this.title = title == null ? "" : title;
        this.season = season;
        this.url = url == null ? "" : url;
    }
}
