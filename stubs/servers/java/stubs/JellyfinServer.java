/*
 * Stand-in for a Jellyfin / Emby media server (the user's own server URL), used by tests and the
 * README's start; not the real service. Answers the routes core/mediaserver/MediaServerClient.kt
 * and MediaServerJson.kt call (API-key and password sign-in, Views, Items with paging, Episodes,
 * PlaybackInfo, stream / HLS / images) from data/mediaserver/library.json; sessions are really
 * issued and checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Imitates a home media server's HTTP API from the library in MediaLibrary. Password sign-in
 * issues a random hex token kept in the sessions map, and protected routes accept that token or
 * the fixed API key. User views, item listing with paging, show episodes, playback info, images
 * and video routes build their DTOs from the library. Every playable item is answered with the
 * same sample media.
 */
public final class JellyfinServer extends StandIn {
    static final String MOVIES = "f137a2dd21bbc1b99aa5c0f6bf02a805";
    static final String SHOWS = "a656b907eb3a73532e40e44b968d0225";
    static final String MUSIC = "7e64e319657a9516ec78490da03edccb";
    static final String SERVER_ID = "3b1f8c2e5d7a4e0f9c6b2a1d8e4f7c30";

    final MediaLibrary lib = new MediaLibrary();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private JellyfinServer(int port) {
        super(port);
        route("/Users", this::users);
        route("/Shows/", this::showEpisodes);
        route("/Items/", this::items);
        route("/Videos/", this::videos);
    }

    public static JellyfinServer start() {
        return start(0);
    }

    public static JellyfinServer start(int port) {
        JellyfinServer s = new JellyfinServer(port);
        s.begin();
        return s;
    }

    public String userName() {
        return Json.str(lib.user, "name");
    }

    public String password() {
        return Json.str(lib.user, "password");
    }

    public String apiKey() {
        return Json.str(lib.user, "api_key");
    }

    private String userId() {
        return Json.str(lib.user, "id");
    }

    private static final Pattern TOKEN_IN_HEADER = Pattern.compile("Token=\"([^\"]*)\"");

    /** The token of the request (X-Emby-Token, api_key / ApiKey, or Token= in the auth header). */
    private static String token(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("X-Emby-Token");
        if (t == null) t = ex.getRequestHeaders().getFirst("X-MediaBrowser-Token");
        if (t == null) t = query(ex).get("api_key");
        if (t == null) t = query(ex).get("ApiKey");
        for (String h : new String[] {"Authorization", "X-Emby-Authorization"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (t == null && v != null) {
                Matcher m = TOKEN_IN_HEADER.matcher(v);
                if (m.find()) t = m.group(1);
            }
        }
        return t;
    }

    private boolean authorised(HttpExchange ex) throws IOException {
        String t = token(ex);
        if (t != null && (t.equals(apiKey()) || sessions.containsKey(t))) return true;
        text(ex, 401, "text/plain", "Access token is invalid or expired.");
        return false;
    }

    private static boolean hasClientHeader(HttpExchange ex) {
        for (String h : new String[] {"Authorization", "X-Emby-Authorization"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null && v.trim().startsWith("MediaBrowser") && v.contains("DeviceId=")) return true;
        }
        return false;
    }

    private Map<String, Object> userDto() {
        return Json.map("Name", userName(), "ServerId", SERVER_ID, "Id", userId(), "HasPassword", true,
                "Policy", Json.map("IsAdministrator", false));
    }

    private void users(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/Users/AuthenticateByName")) {
            if (!"POST".equals(ex.getRequestMethod())) {
                text(ex, 405, "text/plain", "Method not allowed");
                return;
            }
            if (!hasClientHeader(ex)) {
                text(ex, 400, "text/plain", "The Authorization header with client, device and version is required.");
                return;
            }
            Map<String, Object> body = Json.obj(Json.parse(bodyText(ex)));
            if (!userName().equalsIgnoreCase(String.valueOf(body.get("Username"))) || !password().equals(body.get("Pw"))) {
                text(ex, 401, "text/plain", "Error processing request.");
                return;
            }
            byte[] b = new byte[16];
            random.nextBytes(b);
            String token = HexFormat.of().formatHex(b);
            // Sessions are only ever added, so an issued token stays valid until the process ends.
            sessions.put(token, userId());
            json(ex, 200, Json.map("User", userDto(), "SessionInfo", Json.map("UserId", userId()), "AccessToken", token, "ServerId", SERVER_ID));
            return;
        }
        if (!authorised(ex)) return;
        if (path.equals("/Users") || path.equals("/Users/")) {
            json(ex, 200, List.of(userDto()));
            return;
        }
        String[] parts = path.split("/");
        // /Users/{uid}/Views or /Users/{uid}/Items
        if (parts.length < 4 || !parts[2].equalsIgnoreCase(userId())) {
            text(ex, 404, "text/plain", "User not found");
            return;
        }
        if (parts[3].equals("Views")) {
            // These three libraries are fixed here and are not read from the library data.
            List<Object> views = List.of(
                    Json.map("Name", "Movies", "ServerId", SERVER_ID, "Id", MOVIES, "CollectionType", "movies", "Type", "CollectionFolder"),
                    Json.map("Name", "Shows", "ServerId", SERVER_ID, "Id", SHOWS, "CollectionType", "tvshows", "Type", "CollectionFolder"),
                    Json.map("Name", "Music", "ServerId", SERVER_ID, "Id", MUSIC, "CollectionType", "music", "Type", "CollectionFolder"));
            json(ex, 200, Json.map("Items", views, "TotalRecordCount", views.size(), "StartIndex", 0));
        } else if (parts[3].equals("Items") && parts.length == 4) {
            userItems(ex);
        } else {
            notFound(ex);
        }
    }

    /** Items under ParentId (a library or a show), filtered by IncludeItemTypes, paged. */
    private void userItems(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String parent = q.getOrDefault("ParentId", "");
        boolean recursive = "true".equalsIgnoreCase(q.get("Recursive"));
        Set<String> types = Arrays.stream(q.getOrDefault("IncludeItemTypes", "").split(","))
                .map(s -> s.trim().toLowerCase(Locale.ROOT)).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        boolean sources = q.getOrDefault("Fields", "").contains("MediaSources");
        List<Map<String, Object>> all = new ArrayList<>();
        if (parent.equals(MOVIES) || parent.isEmpty()) {
            for (Map<String, Object> m : lib.movies()) all.add(movieDto(m, sources));
        }
        if (parent.equals(SHOWS) || parent.isEmpty()) {
            for (Map<String, Object> s : lib.shows()) {
                all.add(seriesDto(s));
                if (recursive) for (Map<String, Object> e : lib.episodes(s)) all.add(episodeDto(s, e, sources));
            }
        } else if (lib.show(parent) != null) {
            for (Map<String, Object> e : lib.episodes(lib.show(parent))) all.add(episodeDto(lib.show(parent), e, sources));
        }
        if (!types.isEmpty()) all.removeIf(i -> !types.contains(String.valueOf(i.get("Type")).toLowerCase(Locale.ROOT)));
        int start = (int) Math.max(0, IptvServer.parseLong(q.getOrDefault("StartIndex", "0")));
        long limit = q.containsKey("Limit") ? IptvServer.parseLong(q.get("Limit")) : Integer.MAX_VALUE;
        int end = (int) Math.min(all.size(), start + Math.max(0, limit));
        List<Object> page = new ArrayList<>(all.subList(Math.min(start, all.size()), Math.max(end, Math.min(start, all.size()))));
        json(ex, 200, Json.map("Items", page, "TotalRecordCount", all.size(), "StartIndex", start));
    }

    private Map<String, Object> movieDto(Map<String, Object> m, boolean sources) {
        Map<String, Object> d = Json.map("Name", m.get("title"), "ServerId", SERVER_ID, "Id", m.get("id"), "Type", "Movie",
                "Overview", m.get("overview"), "ProductionYear", m.get("year"), "CommunityRating", m.get("rating"),
                "ParentId", MOVIES, "ImageTags", Json.map("Primary", "p" + m.get("id")), "MediaType", "Video");
        if (sources) d.put("MediaSources", List.of(source(String.valueOf(m.get("id")))));
        return d;
    }

    private Map<String, Object> seriesDto(Map<String, Object> s) {
        return Json.map("Name", s.get("title"), "ServerId", SERVER_ID, "Id", s.get("id"), "Type", "Series",
                "Overview", s.get("overview"), "ProductionYear", s.get("year"), "CommunityRating", s.get("rating"),
                "ParentId", SHOWS, "ImageTags", Json.map("Primary", "p" + s.get("id")));
    }

    private Map<String, Object> episodeDto(Map<String, Object> show, Map<String, Object> e, boolean sources) {
        Map<String, Object> d = Json.map("Name", e.get("title"), "ServerId", SERVER_ID, "Id", e.get("id"), "Type", "Episode",
                "Overview", e.get("overview"), "ProductionYear", show.get("year"), "SeriesId", show.get("id"),
                "SeriesName", show.get("title"), "SeasonId", e.get("seasonId"), "ParentId", e.get("seasonId"),
                "ParentIndexNumber", e.get("season"), "IndexNumber", e.get("number"), "CommunityRating", show.get("rating"),
                "ImageTags", Json.map("Primary", "p" + e.get("id")), "MediaType", "Video");
        if (sources) d.put("MediaSources", List.of(source(String.valueOf(e.get("id")))));
        return d;
    }

    private Map<String, Object> source(String id) {
        // Every item reports one direct-play MP4 source whose size is that of the shared sample,
        // and the request's playback options are not read.
        return Json.map("Protocol", "File", "Id", id, "Type", "Default", "Container", "mp4", "Size", (long) lib.mp4.length,
                "Name", id, "SupportsDirectPlay", true, "SupportsDirectStream", true, "SupportsTranscoding", true);
    }

    /** /Shows/{id}/Episodes */
    private void showEpisodes(HttpExchange ex) throws IOException {
        if (!authorised(ex)) return;
        String[] parts = ex.getRequestURI().getPath().split("/");
        Map<String, Object> show = parts.length == 4 && parts[3].equals("Episodes") ? lib.show(parts[2]) : null;
        if (show == null) {
            notFound(ex);
            return;
        }
        boolean sources = query(ex).getOrDefault("Fields", "").contains("MediaSources");
        List<Object> eps = new ArrayList<>();
        for (Map<String, Object> e : lib.episodes(show)) eps.add(episodeDto(show, e, sources));
        json(ex, 200, Json.map("Items", eps, "TotalRecordCount", eps.size(), "StartIndex", 0));
    }

    /** /Items/{id}/PlaybackInfo and /Items/{id}/Images/Primary */
    private void items(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Map<String, Object> item = parts.length >= 4 ? lib.item(parts[2]) : null;
        if (item == null) {
            notFound(ex);
        } else if (parts[3].equals("Images")) {
            send(ex, 200, "image/png", lib.png);
        } else if (parts[3].equals("PlaybackInfo")) {
            if (!authorised(ex)) return;
            if (item.get("kind").equals("show")) {
                json(ex, 200, Json.map("MediaSources", List.of(), "ErrorCode", "NoCompatibleStream"));
                return;
            }
            json(ex, 200, Json.map("MediaSources", List.of(source(parts[2])), "PlaySessionId", Long.toHexString(random.nextLong())));
        } else {
            notFound(ex);
        }
    }

    private static final Pattern VIDEO = Pattern.compile("/Videos/([^/]+)/(stream(?:\\.\\w+)?|master\\.m3u8|hls1/main/(\\d+)\\.ts)");

    private void videos(HttpExchange ex) throws IOException {
        Matcher m = VIDEO.matcher(ex.getRequestURI().getPath());
        Map<String, Object> item = m.matches() ? lib.item(m.group(1)) : null;
        if (item == null || item.get("kind").equals("show")) {
            notFound(ex);
            return;
        }
        if (!authorised(ex)) return;
        // Each item streams the same sample bytes: the MP4 for stream URLs, and the sample TS for
        // every HLS segment.
        if (m.group(2).startsWith("stream")) {
            sendRanged(ex, "video/mp4", lib.mp4);
        } else if (m.group(3) != null) {
            sendRanged(ex, "video/mp2t", lib.ts);
        } else {
            text(ex, 200, "application/vnd.apple.mpegurl",
                    MediaLibrary.hlsVod("hls1/main/", "?api_key=" + enc(token(ex)), 2));
        }
    }

    public static void main(String[] args) throws Exception {
        JellyfinServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Jellyfin / Emby: " + s.baseUrl() + " (user " + s.userName() + " / " + s.password() + ", API key " + s.apiKey() + ")");
        Thread.currentThread().join();
    }
}
