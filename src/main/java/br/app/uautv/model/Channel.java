package br.app.uautv.model;

/** Um canal (ou item de VOD) de uma lista. */
public final class Channel {
    public final String id;
    public final String name;
    public final String logo;
    public final String group;
    public final String url;
    /**
     * Left at 0 unless the list builder sets it.
     */
    public int number; // posição na lista (1-based)

    // Suporte a catch-up / arquivo (EPG).
    public boolean archive;      // canal tem catch-up
    public int archiveDays;      // dias de retenção
    /**
     * Never null. Empty until the list loader fills it.
     */
    public String streamId = ""; // para montar a URL de timeshift

    public Channel(String id, String name, String logo, String group, String url) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.logo = logo == null ? "" : logo;
        // A null or empty group falls back to "Geral".
        this.group = (group == null || group.isEmpty()) ? "Geral" : group;
        this.url = url == null ? "" : url;
    }
}
