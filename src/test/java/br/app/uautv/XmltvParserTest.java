/*
 * Parses stubs/data/guia.xml and checks the programmes kept for one channel id. It checks titles,
 * descriptions, and start and stop times written with and without a zone offset.
 */
package br.app.uautv;

import static org.junit.Assert.assertEquals;

import br.app.uautv.data.XmltvParser;
import br.app.uautv.model.Program;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmltvParserTest {
    @Test public void readsTimesWithAndWithoutOffsetAndSkipsProgrammesWithoutStart() throws Exception {
        Map<String, List<Program>> m;
        try (InputStream in = new FileInputStream("stubs/data/guia.xml")) { m = XmltvParser.parse(in); }
        List<Program> l = m.get("aberta1.uau");
        assertEquals(3, l.size());
        assertEquals("Novela das Oito", l.get(0).title);
        assertEquals("Capítulo de hoje.", l.get(0).desc);
        // The two stamps are 3,600,000 ms apart, one hour. Since they carry an offset, they don't
        // depend on the machine's zone.
        assertEquals(1797462000000L, l.get(0).startMs);
        assertEquals(1797465600000L, l.get(0).stopMs);
        // A stamp without an offset is expected in the machine's default zone, so the expected
        // value is parsed with that same zone.
        long local = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20261216210000").getTime();
        assertEquals(local, l.get(1).startMs);
        // A programme without a title must give an empty string, not null.
        assertEquals("", l.get(2).title);
        assertEquals("Sem título.", l.get(2).desc);
    }
}
