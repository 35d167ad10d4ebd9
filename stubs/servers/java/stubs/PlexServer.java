/*
 * Stand-in for plex.tv (PIN link, user, resources) together with the Plex Media Server it lists
 * (library sections, metadata, parts, HLS transcode, photo transcode), used by tests and the
 * README's start; not the real service. Written from core/mediaserver/MediaServerClient.kt and
 * MediaServerJson.kt; data from data/mediaserver/library.json. A PIN is claimed on the link page
 * (GET/POST /link), by claim(code), or, while autoClaim is on, once it has been polled unclaimed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlexServer extends StandIn {
    static final String SERVER_ID = "5e2f0c8a9b7d4c1e8f3a6b2d9c0e7f41";
    static final long PIN_TTL_SEC = 1800;

    final MediaLibrary lib = new MediaLibrary();
    public volatile boolean autoClaim = true;
    /** The account's token, issued when a PIN is claimed; the server's own token below. */
    private volatile String accountToken;
    public final String serverToken;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong pinIds = new AtomicLong(100000);

    static final class Pin {
        final long id;
        final String code, clientId;
        final long expiresAt = Instant.now().getEpochSecond() + PIN_TTL_SEC;
        volatile boolean claimed, polled;

        Pin(long id, String code, String clientId) {
            this.id = id;
            this.code = code;
            this.clientId = clientId;
        }
    }

    private final Map<Long, Pin> pins = new ConcurrentHashMap<>();

    private PlexServer(int port) {
        super(port);
        serverToken = token();
        route("/api/v2/pins", this::pins);
        route("/api/v2/user", this::user);
        route("/api/v2/resources", this::resources);
        route("/link", this::linkPage);
        route("/library/", this::library);
        route("/video/", this::transcode);
        route("/photo/", ex -> {
            if (serverAuthorised(ex)) send(ex, 200, "image/png", lib.png);
        });
    }

    public static PlexServer start() {
        return start(0);
    }

    public static PlexServer start(int port) {
        PlexServer s = new PlexServer(port);
        s.begin();
        return s;
    }

    private String token() {
        StringBuilder b = new StringBuilder();
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        for (int i = 0; i < 20; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** Claims a PIN by its code (what signing in on the link page does); false when unknown. */
    public boolean claim(String code) {
        for (Pin p : pins.values()) {
            if (p.code.equalsIgnoreCase(code.trim()) && Instant.now().getEpochSecond() <= p.expiresAt) {
                p.claimed = true;
                return true;
            }
        }
        return false;
    }

    private synchronized String accountToken() {
        if (accountToken == null) accountToken = token();
        return accountToken;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v != null ? v : query(ex).get(name);
    }

    private Map<String, Object> pinJson(Pin p) {
        return Json.map("id", p.id, "code", p.code, "product", "RalreLor", "trusted", false, "qr", "",
                "clientIdentifier", p.clientId, "expiresIn", Math.max(0, p.expiresAt - Instant.now().getEpochSecond()),
                "createdAt", Instant.ofEpochSecond(p.expiresAt - PIN_TTL_SEC).toString(), "expiresAt", Instant.ofEpochSecond(p.expiresAt).toString(),
                "authToken", p.claimed ? accountToken() : null, "newRegistration", null);
    }

    private void pins(HttpExchange ex) throws IOException {
        String clientId = header(ex, "X-Plex-Client-Identifier");
        if (clientId == null || clientId.isBlank()) {
            json(ex, 400, Json.map("errors", List.of(Json.map("code", 1000, "message", "X-Plex-Client-Identifier is missing", "status", 400))));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/v2/pins") || path.equals("/api/v2/pins/")) {
            if (!"POST".equals(ex.getRequestMethod())) {
                text(ex, 405, "text/plain", "Method not allowed");
                return;
            }
            StringBuilder code = new StringBuilder();
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            for (int i = 0; i < 4; i++) code.append(chars.charAt(random.nextInt(chars.length())));
            Pin p = new Pin(pinIds.incrementAndGet(), code.toString(), clientId);
            pins.put(p.id, p);
            json(ex, 201, pinJson(p));
            return;
        }
        Pin p = pins.get(IptvServer.parseLong(path.substring("/api/v2/pins/".length())));
        if (p == null || !p.clientId.equals(clientId)) {
            json(ex, 404, Json.map("errors", List.of(Json.map("code", 1020, "message", "Code not found or expired", "status", 404))));
            return;
        }
        if (Instant.now().getEpochSecond() > p.expiresAt) {
            pins.remove(p.id);
            json(ex, 404, Json.map("errors", List.of(Json.map("code", 1020, "message", "Code not found or expired", "status", 404))));
            return;
        }
        if (!p.claimed && autoClaim && p.polled) p.claimed = true;
        p.polled = true;
        json(ex, 200, pinJson(p));
    }

    private void linkPage(HttpExchange ex) throws IOException {
        String msg = "";
        if ("POST".equals(ex.getRequestMethod())) {
            msg = claim(form(ex).getOrDefault("code", "")) ? "<p>Device linked.</p>" : "<p>That code was not recognised.</p>";
        }
        text(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><body><h1>Link a device</h1>" + msg
                + "<form method=\"post\"><input name=\"code\" maxlength=\"4\"><button>Link</button></form></body></html>");
    }

    private boolean accountAuthorised(HttpExchange ex) throws IOException {
        String t = header(ex, "X-Plex-Token");
        if (t != null && accountToken != null && t.equals(accountToken)) return true;
        json(ex, 401, Json.map("errors", List.of(Json.map("code", 1001, "message", "User could not be authenticated", "status", 401))));
        return false;
    }

    private boolean serverAuthorised(HttpExchange ex) throws IOException {
        String t = header(ex, "X-Plex-Token");
        if (t != null && (t.equals(serverToken) || (accountToken != null && t.equals(accountToken)))) return true;
        text(ex, 401, "text/html", "<html><head><title>Unauthorized</title></head><body><h1>401 Unauthorized</h1></body></html>");
        return false;
    }

    private void user(HttpExchange ex) throws IOException {
        if (!accountAuthorised(ex)) return;
        Map<String, Object> plex = Json.obj(lib.root.get("plex"));
        json(ex, 200, Json.map("id", 4242001, "uuid", "a1b2c3d4e5f60718", "username", plex.get("username"),
                "title", plex.get("username"), "email", plex.get("email"), "authToken", accountToken));
    }

    private void resources(HttpExchange ex) throws IOException {
        if (!accountAuthorised(ex)) return;
        String host = requestHost(ex);
        List<Object> out = new ArrayList<>();
        out.add(Json.map("name", lib.root.get("server_name"), "product", "Plex Media Server", "productVersion", "1.40.0",
                "platform", "Linux", "clientIdentifier", SERVER_ID, "provides", "server", "owned", true,
                "accessToken", serverToken, "httpsRequired", false, "presence", true,
                "connections", List.of(Json.map("protocol", "http", "address", host, "port", port(), "uri", requestBase(ex),
                        "local", true, "relay", false, "IPv6", false))));
        out.add(Json.map("name", "Living Room Phone", "product", "Plex for Android (Mobile)", "clientIdentifier", "phone-client-1",
                "provides", "client,player", "owned", true, "accessToken", null, "connections", List.of()));
        json(ex, 200, out);
    }

    // ---- Plex Media Server ----

    private Map<String, Object> container(String key, List<Object> list) {
        return Json.map("MediaContainer", Json.map("size", list.size(), "identifier", "com.plexapp.plugins.library", key, list));
    }

    private Map<String, Object> media(String ratingKey) {
        return Json.map("id", Long.parseLong(ratingKey) * 10, "duration", 3000, "container", "mp4", "videoCodec", "h264",
                "audioCodec", "aac", "Part", List.of(Json.map("id", Long.parseLong(ratingKey) * 10 + 1,
                        "key", "/library/parts/" + ratingKey + "/1/file.mp4", "size", (long) lib.mp4.length, "container", "mp4")));
    }

    private Map<String, Object> movieMeta(Map<String, Object> m) {
        String rk = String.valueOf(m.get("id"));
        return Json.map("ratingKey", rk, "key", "/library/metadata/" + rk, "type", "movie", "title", m.get("title"),
                "summary", m.get("overview"), "year", m.get("year"), "audienceRating", m.get("rating"),
                "thumb", "/library/metadata/" + rk + "/thumb/1", "librarySectionID", 1, "Media", List.of(media(rk)));
    }

    private Map<String, Object> showMeta(Map<String, Object> s) {
        String rk = String.valueOf(s.get("id"));
        return Json.map("ratingKey", rk, "key", "/library/metadata/" + rk + "/children", "type", "show", "title", s.get("title"),
                "summary", s.get("overview"), "year", s.get("year"), "audienceRating", s.get("rating"),
                "thumb", "/library/metadata/" + rk + "/thumb/1", "librarySectionID", 2, "leafCount", lib.episodes(s).size());
    }

    private Map<String, Object> episodeMeta(Map<String, Object> show, Map<String, Object> e) {
        String rk = String.valueOf(e.get("id"));
        return Json.map("ratingKey", rk, "key", "/library/metadata/" + rk, "type", "episode", "title", e.get("title"),
                "summary", e.get("overview"), "year", show.get("year"), "grandparentRatingKey", show.get("id"),
                "grandparentTitle", show.get("title"), "parentRatingKey", e.get("seasonId"), "parentIndex", e.get("season"),
                "index", e.get("number"), "thumb", "/library/metadata/" + rk + "/thumb/1", "librarySectionID", 2,
                "Media", List.of(media(rk)));
    }

    private void library(HttpExchange ex) throws IOException {
        if (!serverAuthorised(ex)) return;
        String path = ex.getRequestURI().getPath();
        if (path.equals("/library/sections") || path.equals("/library/sections/")) {
            json(ex, 200, container("Directory", List.of(
                    Json.map("key", "1", "title", "Movies", "type", "movie", "agent", "tv.plex.agents.movie", "language", "en-US"),
                    Json.map("key", "2", "title", "TV Shows", "type", "show", "agent", "tv.plex.agents.series", "language", "en-US"),
                    Json.map("key", "3", "title", "Music", "type", "artist", "agent", "tv.plex.agents.music", "language", "en-US"))));
            return;
        }
        String[] p = path.split("/");
        if (p.length == 5 && p[2].equals("sections") && p[4].equals("all")) {
            List<Object> items = new ArrayList<>();
            if (p[3].equals("1")) for (Map<String, Object> m : lib.movies()) items.add(movieMeta(m));
            else if (p[3].equals("2")) for (Map<String, Object> s : lib.shows()) items.add(showMeta(s));
            else if (!p[3].equals("3")) {
                notFound(ex);
                return;
            }
            json(ex, 200, container("Metadata", items));
            return;
        }
        if (p.length >= 4 && p[2].equals("metadata")) {
            Map<String, Object> item = lib.item(p[3]);
            if (item == null) {
                notFound(ex);
            } else if (p.length == 4) {
                Object meta;
                switch (String.valueOf(item.get("kind"))) {
                    case "movie": meta = movieMeta(item); break;
                    case "show": meta = showMeta(item); break;
                    default: meta = episodeMeta(lib.show(String.valueOf(item.get("showId"))), item);
                }
                json(ex, 200, container("Metadata", List.of(meta)));
            } else if (p[4].equals("allLeaves") && item.get("kind").equals("show")) {
                List<Object> eps = new ArrayList<>();
                for (Map<String, Object> e : lib.episodes(item)) eps.add(episodeMeta(item, e));
                json(ex, 200, container("Metadata", eps));
            } else if (p[4].equals("thumb")) {
                send(ex, 200, "image/png", lib.png);
            } else {
                notFound(ex);
            }
            return;
        }
        if (p.length == 6 && p[2].equals("parts") && p[5].toLowerCase(Locale.ROOT).startsWith("file.")) {
            Map<String, Object> item = lib.item(p[3]);
            if (item == null || item.get("kind").equals("show")) notFound(ex);
            else sendRanged(ex, "video/mp4", lib.mp4);
            return;
        }
        notFound(ex);
    }

    private static final Pattern SEGMENT = Pattern.compile("/video/:/transcode/universal/session/(\\d+)/(\\d+)\\.ts");

    private void transcode(HttpExchange ex) throws IOException {
        if (!serverAuthorised(ex)) return;
        String path = ex.getRequestURI().getPath();
        Matcher seg = SEGMENT.matcher(path);
        if (seg.matches()) {
            if (lib.item(seg.group(1)) == null) notFound(ex);
            else sendRanged(ex, "video/mp2t", lib.ts);
            return;
        }
        if (!path.equals("/video/:/transcode/universal/start.m3u8")) {
            notFound(ex);
            return;
        }
        String target = query(ex).getOrDefault("path", "");
        String rk = target.startsWith("/library/metadata/") ? target.substring("/library/metadata/".length()) : "";
        Map<String, Object> item = lib.item(rk);
        if (item == null || item.get("kind").equals("show")) {
            text(ex, 400, "text/plain", "Bad path");
            return;
        }
        text(ex, 200, "application/vnd.apple.mpegurl",
                MediaLibrary.hlsVod("session/" + rk + "/", "?X-Plex-Token=" + enc(header(ex, "X-Plex-Token")), 2));
    }

    public static void main(String[] args) throws Exception {
        PlexServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Plex (plex.tv + media server): " + s.baseUrl() + " (link page " + s.baseUrl() + "/link)");
        Thread.currentThread().join();
    }
}
