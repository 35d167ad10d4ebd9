/*
 * Stand-in for an Xtream Codes style IPTV portal (player_api.php, get.php, xmltv.php, live / movie /
 * series / timeshift streams, live HLS), a plain M3U playlist (/playlist.m3u, streams under /free/)
 * with its XMLTV guide (/epg.xml, /epg.xml.gz), and (StalkerPortal) a Stalker portal, used by tests
 * and the README's start; not the real service. Answers from its own data set
 * (data/iptv/catalog.json, data/media/*), written from the app's clients: core/xtream/XtreamApi.kt,
 * XtreamVodApi.kt, StreamUrlBuilder.kt, XtreamCatchup.kt, core/playlist/M3uApi.kt and
 * core/epg/EpgRepository.kt.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Serves a fake IPTV portal over HTTP from iptv/catalog.json. The constructor loads one account,
 * its MAC and its timezone, then routes each path to a handler. The player API, the two M3U forms,
 * the XMLTV guide, the stream and HLS handlers and the catch-up handler all read the same catalog
 * through list and find. Where a route needs credentials it checks them against that single
 * username and password, then answers with JSON, text or the bundled sample media. Live TS streams
 * count themselves in activeConnections, which the account reply reports as active_cons.
 */
public final class IptvServer extends StandIn {
    /** Guide slots are half an hour; the guide covers 12 hours back and 12 hours ahead of now. */
    static final long SLOT_SEC = 1800;
    private static final int GUIDE_SLOTS_EACH_WAY = 24;
    /** Length of data/media/sample.ts in seconds (one HLS segment, one live loop). */
    static final int SAMPLE_TS_SEC = 2;
    private static final DateTimeFormatter XMLTV_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z", Locale.US);
    private static final DateTimeFormatter TIMESHIFT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.US);

    final Map<String, Object> catalog;
    public volatile String username;
    public volatile String password;
    public volatile String mac;
    public volatile int maxConnections;
    final ZoneId zone;
    /**
     * The account dates are not stored in the catalog: they are set relative to server start, 90
     * days before and 30 days after.
     */
    final long createdAt = Instant.now().getEpochSecond() - 86_400L * 90;
    final long expiresAt = Instant.now().getEpochSecond() + 86_400L * 30;
    /** Live streams being sent right now (user_info.active_cons). */
    final AtomicInteger activeConnections = new AtomicInteger();
    /**
     * Whatever id is asked for, live, movie, episode, HLS and catch-up responses send one of these
     * same sample files. A real portal streams the chosen channel or file.
     */
    final byte[] ts = data("media/sample.ts");
    final byte[] mp4 = data("media/sample.mp4");
    final byte[] png = data("media/logo.png");

    private IptvServer(int port) {
        super(port);
        catalog = Json.obj(Json.parse(dataText("iptv/catalog.json")));
        username = Json.str(catalog, "username");
        password = Json.str(catalog, "password");
        mac = Json.str(catalog, "mac");
        maxConnections = (int) Json.num(catalog, "max_connections", 1);
        zone = ZoneId.of(Json.str(catalog, "timezone"));
        route("/player_api.php", this::playerApi);
        route("/get.php", this::getPhp);
        route("/xmltv.php", ex -> {
            if (!authorised(query(ex))) {
                text(ex, 401, "text/plain", "Invalid credentials");
                return;
            }
            guide(ex, false);
        });
        route("/epg.xml", ex -> guide(ex, false));
        route("/epg.xml.gz", ex -> guide(ex, true));
        route("/playlist.m3u", ex -> text(ex, 200, "audio/x-mpegurl", m3u(requestBase(ex), username, password, true, "ts", false)));
        route("/free/", this::free);
        route("/live/", ex -> media(ex, "live"));
        route("/movie/", ex -> media(ex, "movie"));
        route("/series/", ex -> media(ex, "series"));
        route("/hls/", this::hlsSegment);
        route("/streaming/timeshift.php", this::timeshift);
        // Each image URL gets the same logo, whatever channel, movie or series it names.
        route("/images/", ex -> send(ex, 200, "image/png", png));
        StalkerPortal.register(this);
    }

    public static IptvServer start() {
        return start(0);
    }

    public static IptvServer start(int port) {
        IptvServer s = new IptvServer(port);
        s.begin();
        return s;
    }

    /** Portal URL for Xtream sources (base URL). */
    public String portalUrl() {
        return baseUrl();
    }

    /** M3U URL carrying the Xtream credentials. */
    public String m3uUrl() {
        return baseUrl() + "/get.php?username=" + enc(username) + "&password=" + enc(password) + "&type=m3u_plus&output=ts";
    }

    /** Plain M3U playlist (no credentials in its own URL). */
    public String plainM3uUrl() {
        return baseUrl() + "/playlist.m3u";
    }

    /** Plain XMLTV guide (also at /epg.xml.gz, gzipped). */
    public String epgUrl() {
        return baseUrl() + "/epg.xml";
    }

    public int activeConnections() {
        return activeConnections.get();
    }

    // ---- data access ----

    List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.arr(catalog.get(key))) out.add(Json.obj(o));
        return out;
    }

    Map<String, Object> find(String key, String idKey, long id) {
        for (Map<String, Object> o : list(key)) if (Json.num(o, idKey, -1) == id) return o;
        return null;
    }

    /** Episode by id with its season number stored under "season". */
    Map<String, Object> findEpisode(long episodeId) {
        for (Map<String, Object> s : list("series")) {
            for (Object season : Json.arr(s.get("seasons"))) {
                Map<String, Object> se = Json.obj(season);
                for (Object e : Json.arr(se.get("episodes"))) {
                    Map<String, Object> ep = Json.obj(e);
                    if (Json.num(ep, "id", -1) == episodeId) {
                        Map<String, Object> copy = new java.util.LinkedHashMap<>(ep);
                        copy.put("season", Json.num(se, "season_number", 1));
                        copy.put("series_id", Json.num(s, "series_id", 0));
                        return copy;
                    }
                }
            }
        }
        return null;
    }

    boolean authorised(Map<String, String> q) {
        return username.equals(q.get("username")) && password.equals(q.get("password"));
    }

    // ---- player_api.php ----

    private void playerApi(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String action = q.getOrDefault("action", "");
        boolean ok = authorised(q);
        if (action.isEmpty()) {
            json(ex, 200, ok ? account(ex) : Json.map("user_info", Json.map("auth", 0, "status", "Disabled", "message", "Invalid username or password")));
            return;
        }
        if (!ok) {
            json(ex, 401, Json.map("user_info", Json.map("auth", 0)));
            return;
        }
        String base = requestBase(ex);
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories":
                json(ex, 200, categories("live_categories"));
                return;
            case "get_vod_categories":
                json(ex, 200, categories("vod_categories"));
                return;
            case "get_series_categories":
                json(ex, 200, categories("series_categories"));
                return;
            case "get_live_streams": {
                List<Object> out = new ArrayList<>();
                int num = 0;
                for (Map<String, Object> c : list("live_streams")) {
                    num++;
                    if (cat != null && !cat.equals(Json.str(c, "category_id"))) continue;
                    long id = Json.num(c, "stream_id", 0);
                    out.add(Json.map("num", num, "name", c.get("name"), "stream_type", "live", "stream_id", id,
                            "stream_icon", base + "/images/live-" + id + ".png", "epg_channel_id", c.get("epg_channel_id"),
                            "added", String.valueOf(createdAt), "category_id", c.get("category_id"), "custom_sid", "",
                            "tv_archive", Json.num(c, "tv_archive", 0), "direct_source", "",
                            "tv_archive_duration", Json.num(c, "tv_archive_duration", 0)));
                }
                json(ex, 200, out);
                return;
            }
            case "get_vod_streams": {
                List<Object> out = new ArrayList<>();
                int num = 0;
                for (Map<String, Object> m : list("vod_streams")) {
                    num++;
                    if (cat != null && !cat.equals(Json.str(m, "category_id"))) continue;
                    out.add(vodItem(base, m, num));
                }
                json(ex, 200, out);
                return;
            }
            case "get_vod_info": {
                Map<String, Object> m = find("vod_streams", "stream_id", parseLong(q.get("vod_id")));
                if (m == null) {
                    json(ex, 200, Json.map("info", List.of(), "movie_data", List.of()));
                    return;
                }
                long id = Json.num(m, "stream_id", 0);
                json(ex, 200, Json.map(
                        "info", Json.map("name", m.get("name"), "movie_image", base + "/images/movie-" + id + ".png",
                                "plot", m.get("plot"), "genre", m.get("genre"), "rating", m.get("rating"),
                                "releasedate", m.get("releasedate"), "duration", m.get("duration"),
                                "director", m.get("director"), "cast", m.get("cast")),
                        "movie_data", Json.map("stream_id", id, "name", m.get("name"), "added", m.get("added"),
                                "category_id", m.get("category_id"), "container_extension", m.get("container_extension"),
                                "custom_sid", "", "direct_source", "")));
                return;
            }
            case "get_series": {
                List<Object> out = new ArrayList<>();
                int num = 0;
                for (Map<String, Object> s : list("series")) {
                    num++;
                    if (cat != null && !cat.equals(Json.str(s, "category_id"))) continue;
                    out.add(seriesItem(base, s, num));
                }
                json(ex, 200, out);
                return;
            }
            case "get_series_info": {
                Map<String, Object> s = find("series", "series_id", parseLong(q.get("series_id")));
                if (s == null) {
                    json(ex, 200, Json.map("seasons", List.of(), "info", List.of(), "episodes", List.of()));
                    return;
                }
                json(ex, 200, seriesInfo(base, s));
                return;
            }
            default:
                // An unknown action gets an empty JSON list here rather than an error.
                json(ex, 200, List.of());
        }
    }

    private Map<String, Object> account(HttpExchange ex) {
        long now = Instant.now().getEpochSecond();
        return Json.map(
                "user_info", Json.map("username", username, "password", password, "message", "Welcome to the stand-in portal",
                        "auth", 1, "status", "Active", "exp_date", String.valueOf(expiresAt), "is_trial", "0",
                        "active_cons", String.valueOf(activeConnections.get()), "created_at", String.valueOf(createdAt),
                        "max_connections", String.valueOf(maxConnections), "allowed_output_formats", List.of("m3u8", "ts")),
                "server_info", Json.map("url", requestHost(ex), "port", String.valueOf(port()), "https_port", "",
                        "server_protocol", "http", "rtmp_port", "", "timezone", zone.getId(),
                        "timestamp_now", now,
                        "time_now", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.ofInstant(Instant.ofEpochSecond(now), zone))));
    }

    private List<Object> categories(String key) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list(key)) {
            out.add(Json.map("category_id", c.get("category_id"), "category_name", c.get("category_name"), "parent_id", 0));
        }
        return out;
    }

    private Map<String, Object> vodItem(String base, Map<String, Object> m, int num) {
        long id = Json.num(m, "stream_id", 0);
        double rating = parseDouble(Json.str(m, "rating"));
        return Json.map("num", num, "name", m.get("name"), "stream_type", "movie", "stream_id", id,
                "stream_icon", base + "/images/movie-" + id + ".png", "rating", m.get("rating"),
                "rating_5based", Math.round(rating * 5) / 10.0, "added", m.get("added"),
                "releasedate", m.get("releasedate"), "plot", m.get("plot"), "genre", m.get("genre"),
                "category_id", m.get("category_id"), "container_extension", m.get("container_extension"),
                "custom_sid", "", "direct_source", "");
    }

    private Map<String, Object> seriesItem(String base, Map<String, Object> s, int num) {
        long id = Json.num(s, "series_id", 0);
        double rating = parseDouble(Json.str(s, "rating"));
        return Json.map("num", num, "name", s.get("name"), "series_id", id,
                "cover", base + "/images/series-" + id + ".png", "plot", s.get("plot"), "cast", "", "director", "",
                "genre", s.get("genre"), "releaseDate", s.get("releaseDate"), "last_modified", s.get("last_modified"),
                "rating", s.get("rating"), "rating_5based", Math.round(rating * 5) / 10.0,
                "backdrop_path", List.of(), "youtube_trailer", "", "episode_run_time", "45",
                "category_id", s.get("category_id"));
    }

    private Map<String, Object> seriesInfo(String base, Map<String, Object> s) {
        long id = Json.num(s, "series_id", 0);
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new java.util.LinkedHashMap<>();
        for (Object o : Json.arr(s.get("seasons"))) {
            Map<String, Object> se = Json.obj(o);
            long n = Json.num(se, "season_number", 1);
            List<Object> eps = new ArrayList<>();
            for (Object e : Json.arr(se.get("episodes"))) {
                Map<String, Object> ep = Json.obj(e);
                eps.add(Json.map("id", String.valueOf(Json.num(ep, "id", 0)), "episode_num", Json.num(ep, "episode_num", 0),
                        "title", ep.get("title"), "container_extension", ep.get("container_extension"),
                        "info", Json.map("duration", "00:45:00", "plot", ep.get("title") + " (" + s.get("name") + ")"),
                        "custom_sid", "", "added", s.get("last_modified"), "season", n, "direct_source", ""));
            }
            seasons.add(Json.map("season_number", n, "name", se.get("name"), "episode_count", eps.size(),
                    "cover", base + "/images/series-" + id + ".png"));
            episodes.put(String.valueOf(n), eps);
        }
        return Json.map("seasons", seasons,
                "info", Json.map("name", s.get("name"), "cover", base + "/images/series-" + id + ".png",
                        "plot", s.get("plot"), "genre", s.get("genre"), "releaseDate", s.get("releaseDate"),
                        "rating", s.get("rating"), "category_id", s.get("category_id")),
                "episodes", episodes);
    }

    // ---- get.php / playlist.m3u ----

    private void getPhp(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!authorised(q)) {
            text(ex, 401, "text/plain", "Invalid credentials");
            return;
        }
        boolean plus = !"m3u".equals(q.get("type"));
        String output = "m3u8".equals(q.get("output")) || "hls".equals(q.get("output")) ? "m3u8" : "ts";
        text(ex, 200, "audio/x-mpegurl", m3u(requestBase(ex), username, password, plus, output, true));
    }

    String m3u(String base, String user, String pass, boolean plus, String ext, boolean xtreamGuide) {
        StringBuilder b = new StringBuilder("#EXTM3U");
        if (plus) {
            String guide = xtreamGuide ? base + "/xmltv.php?username=" + enc(user) + "&password=" + enc(pass) : base + "/epg.xml";
            b.append(" url-tvg=\"").append(guide).append('"');
        }
        b.append('\n');
        Map<String, String> groups = new java.util.HashMap<>();
        for (Map<String, Object> c : list("live_categories")) groups.put(Json.str(c, "category_id"), Json.str(c, "category_name"));
        for (Map<String, Object> c : list("live_streams")) {
            long id = Json.num(c, "stream_id", 0);
            String name = Json.str(c, "name");
            String agent = Json.str(c, "free_user_agent");
            if (plus) {
                b.append("#EXTINF:-1 tvg-id=\"").append(Json.str(c, "epg_channel_id")).append("\" tvg-name=\"").append(name)
                        .append("\" tvg-logo=\"").append(base).append("/images/live-").append(id).append(".png\" group-title=\"")
                        .append(groups.getOrDefault(Json.str(c, "category_id"), "")).append("\",").append(name).append('\n');
            } else {
                b.append("#EXTINF:-1,").append(name).append('\n');
            }
            if (xtreamGuide) {
                b.append(base).append("/live/").append(user).append('/').append(pass).append('/').append(id).append('.').append(ext).append('\n');
            } else {
                if (agent != null) b.append("#EXTVLCOPT:http-user-agent=").append(agent).append('\n');
                b.append(base).append("/free/").append(id).append(".ts\n");
            }
        }
        return b.toString();
    }

    // ---- XMLTV ----

    /** The guide is rebuilt per half-hour slot; its ETag and Last-Modified name that slot. */
    private void guide(HttpExchange ex, boolean gzip) throws IOException {
        long anchor = Instant.now().getEpochSecond() / SLOT_SEC * SLOT_SEC;
        sendGuide(ex, "guide-" + anchor, anchor, gzip, () -> xmltv(requestBase(ex), anchor));
    }

    /**
     * Sends an XMLTV document as of [modified] with ETag "[tag]" and Last-Modified, or 304 when
     * If-None-Match holds that ETag or (without If-None-Match) If-Modified-Since is not older.
     */
    static void sendGuide(HttpExchange ex, String tag, long modified, boolean gzip, java.util.function.Supplier<String> xml) throws IOException {
        String etag = "\"" + tag + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", httpDate(modified));
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (inm != null ? inm.contains(etag) : ims != null && parseHttpDate(ims) >= modified) {
            send(ex, 304, null, new byte[0]);
            return;
        }
        byte[] bytes = xml.get().getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                z.write(bytes);
            }
            send(ex, 200, "application/gzip", b.toByteArray());
        } else {
            send(ex, 200, "application/xml; charset=utf-8", bytes);
        }
    }

    /** Titles cycle by absolute slot number, so a programme keeps its title across refreshes. */
    String xmltv(String base, long anchor) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        List<Map<String, Object>> channels = list("live_streams");
        for (Map<String, Object> c : channels) {
            String epgId = Json.str(c, "epg_channel_id");
            if (epgId == null || epgId.isEmpty() || Json.arr(c.get("guide")).isEmpty()) continue;
            b.append(" <channel id=\"").append(xml(epgId)).append("\"><display-name>").append(xml(Json.str(c, "name")))
                    .append("</display-name><icon src=\"").append(base).append("/images/live-").append(Json.num(c, "stream_id", 0))
                    .append(".png\"/></channel>\n");
        }
        for (Map<String, Object> c : channels) {
            String epgId = Json.str(c, "epg_channel_id");
            List<Object> titles = Json.arr(c.get("guide"));
            if (epgId == null || epgId.isEmpty() || titles.isEmpty()) continue;
            // The programmes are made up rather than read from any schedule. Each channel gets 48
            // half-hour slots around the anchor, and its guide titles repeat in turn.
            for (int k = -GUIDE_SLOTS_EACH_WAY; k < GUIDE_SLOTS_EACH_WAY; k++) {
                long start = anchor + k * SLOT_SEC;
                String title = String.valueOf(titles.get((int) Math.floorMod(start / SLOT_SEC, (long) titles.size())));
                b.append(" <programme start=\"").append(xmltvTime(start)).append("\" stop=\"").append(xmltvTime(start + SLOT_SEC))
                        .append("\" channel=\"").append(xml(epgId)).append("\"><title lang=\"en\">").append(xml(title))
                        .append("</title><desc lang=\"en\">").append(xml(title + " on " + Json.str(c, "name") + "."))
                        .append("</desc></programme>\n");
            }
        }
        return b.append("</tv>\n").toString();
    }

    static String xmltvTime(long epochSec) {
        return XMLTV_FMT.format(Instant.ofEpochSecond(epochSec).atZone(ZoneOffset.UTC));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- streams ----

    private static final Pattern MEDIA_PATH = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.([A-Za-z0-9]+)");

    private void media(HttpExchange ex, String kind) throws IOException {
        Matcher m = MEDIA_PATH.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) {
            notFound(ex);
            return;
        }
        if (!username.equals(dec(m.group(2))) || !password.equals(dec(m.group(3)))) {
            text(ex, 401, "text/plain", "Invalid credentials");
            return;
        }
        long id = Long.parseLong(m.group(4));
        String ext = m.group(5).toLowerCase(Locale.ROOT);
        switch (kind) {
            case "live": {
                if (find("live_streams", "stream_id", id) == null) {
                    notFound(ex);
                } else if (ext.equals("m3u8")) {
                    hlsPlaylist(ex, m.group(2), m.group(3), id);
                } else if (ext.equals("ts")) {
                    liveTs(ex);
                } else {
                    notFound(ex);
                }
                return;
            }
            case "movie": {
                Map<String, Object> v = find("vod_streams", "stream_id", id);
                if (v == null || !ext.equals(Json.str(v, "container_extension"))) notFound(ex);
                else sendRanged(ex, contentType(ext), mp4);
                return;
            }
            default: {
                Map<String, Object> e = findEpisode(id);
                if (e == null || !ext.equals(Json.str(e, "container_extension"))) notFound(ex);
                else sendRanged(ex, contentType(ext), mp4);
            }
        }
    }

    static String contentType(String ext) {
        switch (ext) {
            case "ts": return "video/mp2t";
            case "mkv": return "video/x-matroska";
            case "m3u8": return "application/vnd.apple.mpegurl";
            default: return "video/mp4";
        }
    }

    /**
     * An endless live MPEG-TS: the sample is sent again and again at about real time, until the
     * client goes away. Counted in user_info.active_cons while it runs.
     */
    void liveTs(HttpExchange ex) throws IOException {
        activeConnections.incrementAndGet();
        try {
            streamLoop(ex, ts, SAMPLE_TS_SEC);
        } finally {
            activeConnections.decrementAndGet();
        }
    }

    /**
     * The plain playlist's streams: no credentials, but a channel with free_user_agent is only
     * sent to that User-Agent (the playlist names it in #EXTVLCOPT), else 403.
     */
    private void free(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/free/(\\d+)\\.ts").matcher(ex.getRequestURI().getPath());
        Map<String, Object> c = m.matches() ? find("live_streams", "stream_id", Long.parseLong(m.group(1))) : null;
        if (c == null) {
            notFound(ex);
            return;
        }
        String agent = Json.str(c, "free_user_agent");
        if (agent != null && !agent.equals(ex.getRequestHeaders().getFirst("User-Agent"))) {
            text(ex, 403, "text/plain", "Forbidden");
            return;
        }
        liveTs(ex);
    }

    /** A sliding live HLS window of three sample segments. */
    private void hlsPlaylist(HttpExchange ex, String user, String pass, long id) throws IOException {
        long seq = Instant.now().getEpochSecond() / SAMPLE_TS_SEC;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SAMPLE_TS_SEC
                + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        // The window comes only from the clock, two seconds per sequence number. Each segment URL
        // in it returns the same sample TS.
        for (long n = seq; n < seq + 3; n++) {
            b.append("#EXTINF:").append(SAMPLE_TS_SEC).append(".0,\n")
                    .append("/hls/").append(user).append('/').append(pass).append('/').append(id).append('/').append(n).append(".ts\n");
        }
        text(ex, 200, "application/vnd.apple.mpegurl", b.toString());
    }

    private static final Pattern HLS_PATH = Pattern.compile("/hls/([^/]+)/([^/]+)/(\\d+)/(\\d+)\\.ts");

    private void hlsSegment(HttpExchange ex) throws IOException {
        Matcher m = HLS_PATH.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches() || find("live_streams", "stream_id", Long.parseLong(m.group(3))) == null) {
            notFound(ex);
        } else if (!username.equals(dec(m.group(1))) || !password.equals(dec(m.group(2)))) {
            text(ex, 401, "text/plain", "Invalid credentials");
        } else {
            sendRanged(ex, "video/mp2t", ts);
        }
    }

    /**
     * Catch-up: the channel must have tv_archive, start (server time, yyyy-MM-dd:HH-mm) must lie in
     * the past within tv_archive_duration days, and duration is whole minutes.
     */
    private void timeshift(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!authorised(q)) {
            text(ex, 401, "text/plain", "Invalid credentials");
            return;
        }
        Map<String, Object> c = find("live_streams", "stream_id", parseLong(q.get("stream")));
        long duration = parseLong(q.get("duration"));
        long start;
        try {
            start = LocalDateTime.parse(q.getOrDefault("start", ""), TIMESHIFT_FMT).atZone(zone).toEpochSecond();
        } catch (Exception e) {
            text(ex, 400, "text/plain", "Bad start");
            return;
        }
        long now = Instant.now().getEpochSecond();
        if (c == null || Json.num(c, "tv_archive", 0) != 1 || duration < 1 || start > now
                || start < now - Json.num(c, "tv_archive_duration", 0) * 86_400L - SLOT_SEC) {
            notFound(ex);
            return;
        }
        // The duration is only checked to be at least one minute. The reply is always the
        // two-second sample, however long the catch-up asked for.
        sendRanged(ex, "video/mp2t", ts);
    }

    static long parseLong(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double parseDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        IptvServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("IPTV portal: " + s.portalUrl() + "  (user " + s.username + " / " + s.password + ", MAC " + s.mac + ")");
        System.out.println("M3U (Xtream): " + s.m3uUrl());
        System.out.println("M3U (plain):  " + s.plainM3uUrl());
        System.out.println("XMLTV:        " + s.epgUrl());
        Thread.currentThread().join();
    }
}
