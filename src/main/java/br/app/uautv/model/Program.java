/*
 * Immutable EPG entry with channel id, start and stop in milliseconds, title and description; null
 * title or description become empty, channelId is kept as passed.
 */
package br.app.uautv.model;

/** Um programa da programação (EPG). */
public final class Program {
    public final String channelId;
    public final long startMs;
    public final long stopMs;
    public final String title;
    public final String desc;

    public Program(String channelId, long startMs, long stopMs, String title, String desc) {
        this.channelId = channelId;
        this.startMs = startMs;
        this.stopMs = stopMs;
        this.title = title == null ? "" : title;
        this.desc = desc == null ? "" : desc;
    }

    /**
     * Half-open interval: live from startMs up to but excluding stopMs, so stopMs <= startMs is
     * never live.
     */
    public boolean isLiveAt(long nowMs) {
        return nowMs >= startMs && nowMs < stopMs;
    }
}
