/*
 * Wraps HttpURLConnection for simple GET and JSON POST calls that return the body as a UTF-8
 * string. open() sets the timeouts and redirect handling shared by every call. getString and
 * postJson read the response through body(), which turns any non-2xx status into an IOException,
 * and always disconnect in finally.
 */
package br.app.uautv.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP mínimo (HttpURLConnection) para o painel, as listas e as imagens. */
public final class Http {
    private Http() {}

    /** Conexão com timeouts e redirecionamentos; quem chama confere o código e desconecta. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Up to 15 s to connect and 30 s of waiting on each read.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        return c;
    }

    public static String getString(String url) throws IOException {
        HttpURLConnection c = open(url);
        try { return body(c); } finally { c.disconnect(); }
    }

    public static String postJson(String url, String json) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and its stream closed before body() asks for the response code.
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes("UTF-8")); }
            return body(c);
        } finally { c.disconnect(); }
    }

    /** Corpo em UTF-8; uma resposta fora de 2xx vira IOException "HTTP <código>". */
    private static String body(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // Integer division: 204 / 100 = 2 passes, while 304 or 404 throw.
        if (code / 100 != 2) throw new IOException("HTTP " + code);
        try (InputStream in = c.getInputStream()) { return new String(readAll(in), "UTF-8"); }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 16 KB chunks until read stops returning bytes.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
