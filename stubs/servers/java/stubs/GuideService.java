/*
 * Stand-in for the fallback guide service (ralrelor.guide.url: POST epg.php {"ids":[...]}, the
 * channel map epg_channelmap.txt and the XMLTV feeds it maps to, epg_ripper_<feed>.xml.gz), used by
 * tests and the README's start; not the real service. Answers, for the requested tvg ids it knows
 * (data/guide/channels.json), hourly programmes from six hours back to twelve hours ahead of the
 * request time, in seconds, as core/epg/RalreLorEpgClient.kt, RalreLorEpgResponse and
 * ChannelMapRepository.kt read them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GuideService extends StandIn {
    static final long SLOT_SEC = 3600;
    /** The service's own limit on ids per request. */
    static final int MAX_IDS = 500;

    private final List<Object> channels = Json.arr(Json.obj(Json.parse(dataText("guide/channels.json"))).get("channels"));

    private GuideService(int port) {
        super(port);
        route("/epg.php", this::epg);
        route("/epg_channelmap.txt", this::channelMap);
        route("/epg_ripper_", this::feed);
    }

    public static GuideService start() {
        return start(0);
    }

    public static GuideService start(int port) {
        GuideService s = new GuideService(port);
        s.begin();
        return s;
    }

    private void epg(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            json(ex, 405, Json.map("ok", false, "error", "POST a JSON body {\"ids\":[...]}"));
            return;
        }
        List<Object> ids;
        try {
            ids = Json.arr(Json.obj(Json.parse(bodyText(ex))).get("ids"));
        } catch (IllegalArgumentException e) {
            json(ex, 400, Json.map("ok", false, "error", "Body is not JSON"));
            return;
        }
        if (ids.size() > MAX_IDS) {
            json(ex, 400, Json.map("ok", false, "error", "At most " + MAX_IDS + " ids per request"));
            return;
        }
        long anchor = Instant.now().getEpochSecond() / SLOT_SEC * SLOT_SEC;
        List<Object> out = new ArrayList<>();
        for (Object c : channels) {
            Map<String, Object> ch = Json.obj(c);
            if (!ids.contains(ch.get("channelId"))) continue;
            out.add(Json.map("channelId", ch.get("channelId"), "channelName", ch.get("channelName"), "programmes", programmes(ch, anchor)));
        }
        json(ex, 200, Json.map("ok", true, "error", null, "channels", out));
    }

    /** Hourly programmes from six hours before to twelve hours after [anchor]; titles cycle by hour. */
    private static List<Map<String, Object>> programmes(Map<String, Object> ch, long anchor) {
        List<Object> titles = Json.arr(ch.get("titles"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int k = -6; k < 12; k++) {
            long start = anchor + k * SLOT_SEC;
            String title = String.valueOf(titles.get((int) Math.floorMod(start / SLOT_SEC, (long) titles.size())));
            out.add(Json.map("title", title, "description", title + " on " + ch.get("channelName") + ".",
                    "startUtc", start, "stopUtc", start + SLOT_SEC));
        }
        return out;
    }

    /** One line per known tvg id: the id, a tab, the XMLTV feed that covers it. */
    private void channelMap(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("# tvg-id\tXMLTV source\n");
        for (Object c : channels) {
            Map<String, Object> ch = Json.obj(c);
            b.append(ch.get("channelId")).append('\t').append(requestBase(ex)).append("/epg_ripper_").append(ch.get("feed")).append(".xml.gz\n");
        }
        text(ex, 200, "text/plain; charset=utf-8", b.toString());
    }

    private static final java.util.regex.Pattern FEED = java.util.regex.Pattern.compile("/epg_ripper_([A-Za-z0-9]+)\\.xml(\\.gz)?");

    /** An XMLTV feed of the channels of one feed name, hourly, rebuilt each hour. */
    private void feed(HttpExchange ex) throws IOException {
        java.util.regex.Matcher m = FEED.matcher(ex.getRequestURI().getPath());
        List<Map<String, Object>> members = new ArrayList<>();
        if (m.matches()) for (Object c : channels) if (m.group(1).equals(Json.obj(c).get("feed"))) members.add(Json.obj(c));
        if (members.isEmpty()) {
            notFound(ex);
            return;
        }
        long anchor = Instant.now().getEpochSecond() / SLOT_SEC * SLOT_SEC;
        IptvServer.sendGuide(ex, "feed-" + m.group(1) + "-" + anchor, anchor, m.group(2) != null, () -> {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in guide\">\n");
            for (Map<String, Object> ch : members) {
                b.append(" <channel id=\"").append(IptvServer.xml(String.valueOf(ch.get("channelId")))).append("\"><display-name>")
                        .append(IptvServer.xml(String.valueOf(ch.get("channelName")))).append("</display-name></channel>\n");
            }
            for (Map<String, Object> ch : members) {
                for (Map<String, Object> p : programmes(ch, anchor)) {
                    b.append(" <programme start=\"").append(IptvServer.xmltvTime((Long) p.get("startUtc")))
                            .append("\" stop=\"").append(IptvServer.xmltvTime((Long) p.get("stopUtc")))
                            .append("\" channel=\"").append(IptvServer.xml(String.valueOf(ch.get("channelId"))))
                            .append("\"><title lang=\"en\">").append(IptvServer.xml(String.valueOf(p.get("title"))))
                            .append("</title><desc lang=\"en\">").append(IptvServer.xml(String.valueOf(p.get("description"))))
                            .append("</desc></programme>\n");
                }
            }
            return b.append("</tv>\n").toString();
        });
    }

    public static void main(String[] args) throws Exception {
        GuideService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Fallback guide: " + s.baseUrl());
        Thread.currentThread().join();
    }
}
