/*
 * Immutable series record of id, name and cover image URL, each null argument stored as empty.
 */
package br.app.uautv.model;

/** Uma série. */
public final class Series {
    public final String id;
    public final String name;
    public final String cover;
    public Series(String id, String name, String cover) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.cover = cover == null ? "" : cover;
    }
}
