/*
 * Parses a small M3U text with M3uParser.parse and checks which lines become channels and how each
 * field is chosen. The inputs cover a bare URL before the #EXTM3U header and one between entries,
 * full tvg attributes and a title that contains a comma. They also cover #EXTGRP lines placed
 * after and before an #EXTINF, and an entry with neither a group nor a tvg-name. Numbers are given
 * in order to accepted channels only.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;

import br.app.uautv.data.M3uParser;
import br.app.uautv.model.Channel;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class M3uParserTest {
    @Test public void readsAttributesNamesGroupsAndNumbersOnlyAcceptedChannels() throws Exception {
        List<Channel> l = M3uParser.parse(new StringReader(String.join("\n",
                "http://solto/primeiro",
                "#EXTM3U",
                "#EXTINF:-1 tvg-id=\"a.br\" tvg-name=\"Nome TVG\" tvg-logo=\"http://l/a.png\" group-title=\"G1\",Título, parte final",
                "#EXTGRP:Outro grupo",
                "http://a",
                "#EXTINF:-1 tvg-name=\"Só TVG\",",
                "http://b",
                "http://solto/depois",
                "#EXTGRP:Antes",
                "#EXTINF:-1,Sem grupo",
                "http://c")));
        assertEquals(4, l.size());
        // The leading bare URL has no #EXTINF, so it gets the name "Canal 1" from its number.
        assertEquals("Canal 1", l.get(0).name);
        assertEquals("http://solto/primeiro", l.get(0).url);
        Channel a = l.get(1);
        assertEquals("a.br", a.id);
        // The title after the last comma wins over tvg-name: "Título, parte final" gives "parte
        // final".
        assertEquals("parte final", a.name);
        assertEquals("http://l/a.png", a.logo);
        // An #EXTGRP after the #EXTINF replaces the group-title G1.
        assertEquals("Outro grupo", a.group);
        // An empty title falls back to the tvg-name attribute.
        assertEquals("Só TVG", l.get(2).name);
        // The #EXTGRP placed before this #EXTINF does not apply to it. With no group the channel
        // gets "Geral".
        assertEquals("Geral", l.get(3).group);
        assertEquals("http://c", l.get(3).url);
        for (int i = 0; i < 4; i++) assertEquals(i + 1, l.get(i).number);
    }
}
