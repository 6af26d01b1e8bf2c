/*
 * Holds a category id and display name, turning null arguments into empty strings.
 */
package br.app.uautv.model;

/** Categoria (ou grupo) de canais. */
public final class Cat {
    public final String id;
    public final String name;
    public Cat(String id, String name) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }
}
