/*
 * Reads an M3U playlist line by line. Per-entry state (name, logo, group, tvg-id, pending) is
 * taken from #EXTINF and #EXTGRP lines until the next line that is not a comment. That line
 * becomes a Channel with that URL and a running number starting at 1. The state is cleared after
 * every URL line, whether or not it produced a channel.
 */
package br.app.uautv.data;

import br.app.uautv.model.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser M3U com atributos (tvg-id, tvg-logo, group-title). */
public final class M3uParser {
    /**
     * Matches key="value" pairs; a value cannot contain a double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static List<Channel> parse(Reader reader) throws IOException {
        List<Channel> out = new ArrayList<>();
        BufferedReader br = new BufferedReader(reader);
        String line, name = "", logo = "", group = "", tvgId = "";
        boolean pending = false;
        int seq = 1;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                Matcher m = ATTR.matcher(line);
                // name is not reset here, so tvg-name fills it only when it is empty. The display
                // text after the last comma then overrides it. For example, '#EXTINF:-1
                // tvg-name="A",' ends with the comma, so name stays "A".
                logo = ""; group = ""; tvgId = "";
                while (m.find()) {
                    String k = m.group(1).toLowerCase();
                    String v = m.group(2);
                    switch (k) {
                        case "tvg-logo":    logo = v; break;
                        case "group-title": group = v; break;
                        case "tvg-id":      tvgId = v; break;
                        case "tvg-name":    if (name.isEmpty()) name = v; break;
                    }
                }
                int comma = line.lastIndexOf(',');
                if (comma >= 0 && comma + 1 < line.length())
                    name = line.substring(comma + 1).trim();
                pending = true;
            } else if (line.startsWith("#EXTGRP:")) {
                // An #EXTINF resets group to "", so #EXTGRP only takes effect when it comes after
                // the #EXTINF of its entry.
                group = line.substring(8).trim();
            } else if (!line.startsWith("#")) {
                // URL sem #EXTINF antes só vira canal se for a primeira da lista
                if (pending || out.isEmpty()) {
                    String nm = name.isEmpty() ? "Canal " + seq : name;
                    Channel c = new Channel(tvgId, nm, logo, group, line);
                    c.number = seq;
                    out.add(c);
                    seq++;
                }
                name = ""; logo = ""; group = ""; tvgId = ""; pending = false;
            }
        }
        return out;
    }
}
