/*
 * Loads the media-server data set and sample files once per instance; movies, shows, show and item
 * re-walk the parsed JSON on each call, and episodes and item hand back copies carrying extra
 * fields.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The media-server stand-ins' shared data set (data/mediaserver/library.json) and files. */
final class MediaLibrary {
    final Map<String, Object> root = Json.obj(Json.parse(StandIn.dataText("mediaserver/library.json")));
    final Map<String, Object> user = Json.obj(root.get("user"));
    final byte[] mp4 = StandIn.data("media/sample.mp4");
    final byte[] ts = StandIn.data("media/sample.ts");
    final byte[] png = StandIn.data("media/logo.png");

    List<Map<String, Object>> movies() {
        return maps(root.get("movies"));
    }

    List<Map<String, Object>> shows() {
        return maps(root.get("shows"));
    }

    static List<Map<String, Object>> maps(Object list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.arr(list)) out.add(Json.obj(o));
        return out;
    }

    /** Episodes of a show, each with "season" (number) and "seasonId" added. */
    List<Map<String, Object>> episodes(Map<String, Object> show) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> season : maps(show.get("seasons"))) {
            for (Map<String, Object> e : maps(season.get("episodes"))) {
                Map<String, Object> copy = new java.util.LinkedHashMap<>(e);
                copy.put("season", season.get("number"));
                copy.put("seasonId", season.get("id"));
                copy.put("showId", show.get("id"));
                out.add(copy);
            }
        }
        return out;
    }

    Map<String, Object> show(String id) {
        for (Map<String, Object> s : shows()) if (id.equals(s.get("id"))) return s;
        return null;
    }

    /** A movie, show or episode by id, with "kind" set to movie / show / episode. */
    Map<String, Object> item(String id) {
        for (Map<String, Object> m : movies()) if (id.equals(m.get("id"))) return with(m, "movie");
        for (Map<String, Object> s : shows()) {
            if (id.equals(s.get("id"))) return with(s, "show");
            for (Map<String, Object> e : episodes(s)) if (id.equals(e.get("id"))) return with(e, "episode");
        }
        return null;
    }

    private static Map<String, Object> with(Map<String, Object> m, String kind) {
        Map<String, Object> copy = new java.util.LinkedHashMap<>(m);
        copy.put("kind", kind);
        return copy;
    }

    /** A VOD HLS playlist of [segments] sample segments at segmentUrl + index + ".ts" + suffix. */
    static String hlsVod(String segmentUrl, String suffix, int segments) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + IptvServer.SAMPLE_TS_SEC
                + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < segments; i++) {
            b.append("#EXTINF:").append(IptvServer.SAMPLE_TS_SEC).append(".0,\n").append(segmentUrl).append(i).append(".ts").append(suffix).append('\n');
        }
        return b.append("#EXT-X-ENDLIST\n").toString();
    }
}
