package br.app.uautv.data;

/** URL do painel embutida no build; a propriedade de sistema uautv.panel aponta outro painel. */
public final class BuildConfig {
    public static final String PANEL_BASE = System.getProperty("uautv.panel", "https://panel.example");
}
