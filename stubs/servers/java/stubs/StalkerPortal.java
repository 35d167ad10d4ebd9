/*
 * Stand-in for a Stalker (MAG) portal, used by tests and the README's start; not the real service.
 * Runs on the IPTV stand-in's port at /portal.php (and /stalker_portal/server/load.php) over the same
 * data set. Written from core/playlist/StalkerApi.kt: the MAC comes in the Cookie, a handshake hands
 * out a token that later calls send as "Authorization: Bearer", and every answer is one object
 * whose payload sits under the envelope key the client reads, which stands blank in the client,
 * as do the id keys; this stand-in answers with those keys as the client stands.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StalkerPortal {
    /** The envelope and id key, as StalkerApi reads them. */
    private static final String KEY = "";
    /** Small pages so the client's paging is used. */
    private static final int PAGE_SIZE = 5;
    private static final Pattern LIVE_CMD = Pattern.compile("/ch/(\\d+)");
    private static final Pattern VOD_CMD = Pattern.compile("/media/(\\d+)\\.mpg");

    private final IptvServer s;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StalkerPortal(IptvServer s) {
        this.s = s;
    }

    static void register(IptvServer s) {
        StalkerPortal p = new StalkerPortal(s);
        s.route("/portal.php", p::api);
        s.route("/stalker_portal/server/load.php", p::api);
        s.route("/play/live.php", p::playLive);
        s.route("/play/movie.php", p::playMovie);
    }

    private static String cookieMac(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("mac=")) return StandIn.dec(p.substring(4));
        }
        return null;
    }

    private boolean knownMac(String mac) {
        return mac != null && mac.equalsIgnoreCase(s.mac);
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.query(ex);
        String type = q.getOrDefault("type", "");
        String action = q.getOrDefault("action", "");
        String mac = cookieMac(ex);
        if (type.equals("stb") && action.equals("handshake")) {
            String token = "";
            if (knownMac(mac)) {
                token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, mac);
            }
            js(ex, Json.map("token", token));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!knownMac(tokens.get(token)) || !knownMac(mac)) {
            StandIn.text(ex, 401, "text/plain", "Authorization failed.");
            return;
        }
        String base = s.requestBase(ex);
        switch (type + "/" + action) {
            case "stb/get_profile":
                js(ex, Json.map("mac", mac, "status", 0, "login", "", "locale", "en_GB.utf8"));
                return;
            case "itv/get_genres": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : s.list("live_categories")) out.add(Json.map(KEY, c.get("category_id"), "title", c.get("category_name")));
                js(ex, out);
                return;
            }
            case "itv/get_all_channels": {
                List<Object> out = new ArrayList<>();
                int number = 0;
                for (Map<String, Object> c : s.list("live_streams")) {
                    number++;
                    long id = Json.num(c, "stream_id", 0);
                    out.add(Json.map(KEY, String.valueOf(id), "name", c.get("name"), "number", String.valueOf(number),
                            "logo", "images/live-" + id + ".png", "tv_genre_id", c.get("category_id"),
                            "cmd", "ffmpeg http://localhost/ch/" + id + "_", "tv_archive", c.get("tv_archive")));
                }
                js(ex, Json.map("total_items", out.size(), "data", out));
                return;
            }
            case "itv/create_link": {
                Matcher m = LIVE_CMD.matcher(q.getOrDefault("cmd", ""));
                long id = m.find() ? Long.parseLong(m.group(1)) : -1;
                if (s.find("live_streams", "stream_id", id) == null) {
                    js(ex, Json.map("error", "nothing_to_play"));
                    return;
                }
                js(ex, Json.map("id", String.valueOf(id), "cmd",
                        "ffmpeg " + base + "/play/live.php?mac=" + StandIn.enc(mac) + "&stream=" + id + "&extension=ts"));
                return;
            }
            case "vod/get_categories": {
                List<Object> out = new ArrayList<>();
                for (String key : new String[] {"vod_categories", "series_categories"}) {
                    for (Map<String, Object> c : s.list(key)) out.add(Json.map(KEY, c.get("category_id"), "title", c.get("category_name")));
                }
                js(ex, out);
                return;
            }
            case "vod/get_ordered_list":
                orderedList(ex, q);
                return;
            case "vod/create_link": {
                Matcher m = VOD_CMD.matcher(q.getOrDefault("cmd", ""));
                long id = m.find() ? Long.parseLong(m.group(1)) : -1;
                String series = q.get("series");
                boolean found = series == null
                        ? s.find("vod_streams", "stream_id", id) != null
                        : episode(id, IptvServer.parseLong(series)) != null;
                if (!found) {
                    js(ex, Json.map("error", "nothing_to_play"));
                    return;
                }
                js(ex, Json.map("id", String.valueOf(id), "cmd", "ffmpeg " + base + "/play/movie.php?mac=" + StandIn.enc(mac)
                        + "&stream=" + id + (series == null ? "" : "&series=" + series) + "&extension=mp4"));
                return;
            }
            default:
                StandIn.text(ex, 404, "text/plain", "Unknown action");
        }
    }

    /** Movies and series together, newest first, filtered by category, one page at a time. */
    private void orderedList(HttpExchange ex, Map<String, String> q) throws IOException {
        String category = q.getOrDefault("category", "*");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> m : s.list("vod_streams")) {
            long id = Json.num(m, "stream_id", 0);
            items.add(Json.map(KEY, String.valueOf(id), "name", m.get("name"), "o_name", m.get("name"),
                    "screenshot_uri", "images/movie-" + id + ".png", "category_id", m.get("category_id"),
                    "cmd", "/media/" + id + ".mpg", "is_series", "0", "description", m.get("plot"),
                    "rating_imdb", m.get("rating"), "year", String.valueOf(m.get("releasedate")).substring(0, 4),
                    "added", m.get("added")));
        }
        for (Map<String, Object> sr : s.list("series")) {
            long id = Json.num(sr, "series_id", 0);
            List<Object> numbers = new ArrayList<>();
            for (int n = 1; n <= episodes(id).size(); n++) numbers.add(n);
            items.add(Json.map(KEY, String.valueOf(id), "name", sr.get("name"), "o_name", sr.get("name"),
                    "screenshot_uri", "images/series-" + id + ".png", "category_id", sr.get("category_id"),
                    "cmd", "/media/" + id + ".mpg", "is_series", "1", "description", sr.get("plot"),
                    "rating_imdb", sr.get("rating"), "series", numbers, "added", sr.get("last_modified")));
        }
        if (!"*".equals(category)) items.removeIf(i -> !category.equals(Json.str(i, "category_id")));
        if ("added".equals(q.get("sortby"))) items.sort(Comparator.comparingLong((Map<String, Object> i) -> Json.num(i, "added", 0)).reversed());
        long page = Math.max(1, IptvServer.parseLong(q.getOrDefault("p", "1")));
        int from = (int) Math.min(items.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(items.size(), from + PAGE_SIZE);
        js(ex, Json.map("total_items", items.size(), "max_page_items", PAGE_SIZE, "selected_item", 0, "cur_page", page,
                "data", new ArrayList<>(items.subList(from, to))));
    }

    /** All episodes of a series in season order; Stalker numbers them 1..n. */
    private List<Map<String, Object>> episodes(long seriesId) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> sr = s.find("series", "series_id", seriesId);
        if (sr == null) return out;
        for (Object season : Json.arr(sr.get("seasons"))) {
            for (Object e : Json.arr(Json.obj(season).get("episodes"))) out.add(Json.obj(e));
        }
        return out;
    }

    private Map<String, Object> episode(long seriesId, long n) {
        List<Map<String, Object>> eps = episodes(seriesId);
        return n >= 1 && n <= eps.size() ? eps.get((int) n - 1) : null;
    }

    private static void js(HttpExchange ex, Object payload) throws IOException {
        Map<String, Object> env = new HashMap<>();
        env.put(KEY, payload);
        StandIn.json(ex, 200, env);
    }

    private void playLive(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.query(ex);
        if (!knownMac(q.get("mac"))) {
            StandIn.text(ex, 403, "text/plain", "Forbidden");
        } else if (s.find("live_streams", "stream_id", IptvServer.parseLong(q.get("stream"))) == null) {
            StandIn.notFound(ex);
        } else {
            s.liveTs(ex);
        }
    }

    private void playMovie(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.query(ex);
        long id = IptvServer.parseLong(q.get("stream"));
        boolean found = q.containsKey("series")
                ? episode(id, IptvServer.parseLong(q.get("series"))) != null
                : s.find("vod_streams", "stream_id", id) != null;
        if (!knownMac(q.get("mac"))) StandIn.text(ex, 403, "text/plain", "Forbidden");
        else if (!found) StandIn.notFound(ex);
        else StandIn.sendRanged(ex, "video/mp4", s.mp4);
    }
}
