/*
 * Streams an XMLTV document with a pull parser and groups programme elements by their channel
 * attribute, keeping document order. Start and stop are read from attributes when <programme>
 * opens. Title and desc text is gathered into a buffer between their start and end tags. The
 * Program is built at </programme>, and a programme with no channel or an unparseable start is
 * dropped.
 */
package br.app.uautv.data;

import android.util.Xml;

import br.app.uautv.model.Program;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parser de XMLTV: programas (programme) por canal (channel tvg-id). */
public final class XmltvParser {
    /**
     * Matches 14 digits (year down to seconds) followed by a space and a numeric offset such as
     * +0300.
     */
    private static final SimpleDateFormat FMT =
            new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
    private static final SimpleDateFormat FMT_NO_TZ =
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static Map<String, List<Program>> parse(InputStream in) throws XmlPullParserException, IOException {
        Map<String, List<Program>> map = new HashMap<>();
        XmlPullParser x = Xml.newPullParser();
        x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document itself.
        x.setInput(in, null);

        String channel = null, title = null, desc = null;
        long start = 0, stop = 0;
        StringBuilder sb = null;
        for (int ev = x.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = x.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = x.getName();
                if ("programme".equals(tag)) {
                    channel = x.getAttributeValue(null, "channel");
                    start = time(x.getAttributeValue(null, "start"));
                    stop = time(x.getAttributeValue(null, "stop"));
                    // Clearing title and desc here means a programme without a title gets null,
                    // not the previous programme's title.
                    title = null; desc = null;
                } else if ("title".equals(tag) || "desc".equals(tag)) {
                    // A fresh buffer is opened per title or desc, and TEXT events are kept only
                    // while one is open. If there are several title elements, the last one wins.
                    sb = new StringBuilder();
                }
            } else if (ev == XmlPullParser.TEXT && sb != null) {
                sb.append(x.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = x.getName();
                if ("title".equals(tag) && sb != null) { title = sb.toString().trim(); sb = null; }
                else if ("desc".equals(tag) && sb != null) { desc = sb.toString().trim(); sb = null; }
                else if ("programme".equals(tag) && channel != null && start > 0) {
                    List<Program> l = map.get(channel);
                    if (l == null) { l = new ArrayList<>(); map.put(channel, l); }
                    l.add(new Program(channel, start, stop, title, desc));
                }
            }
        }
        return map;
    }

    private static long time(String raw) {
        // Fewer than 14 characters gives 0, which drops the programme when it is the start value.
        if (raw == null || raw.length() < 14) return 0;
        try {
            // Longer than 14 goes through the zoned format. Exactly 14 characters is read in the
            // device's default time zone. Because the length check runs before trim, a 14-digit
            // value with a trailing space fails the zoned format and returns 0.
            if (raw.length() > 14) return FMT.parse(raw.trim()).getTime();
            return FMT_NO_TZ.parse(raw.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
