package br.app.uautv.data;

/** URL do painel embutida no build. */
public final class BuildConfig {
    public static final String PANEL_BASE = "https://panel.example";
}
