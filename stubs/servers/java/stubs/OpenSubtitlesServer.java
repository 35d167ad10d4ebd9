/*
 * Stand-in for the OpenSubtitles REST API v1 (ralrelor.opensubtitles.url = <base>/api/v1: login,
 * subtitles search, download link, and the subtitle files those links name), used by tests and the
 * README's start; not the real service. Written from core/subtitles/OpenSubtitlesApi.kt; answers
 * from data/subtitles/subtitles.json, checks the account, counts the download allowance and serves
 * each file as SubRip or WebVTT (sub_format).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class OpenSubtitlesServer extends StandIn {
    private final Map<String, Object> data = Json.obj(Json.parse(dataText("subtitles/subtitles.json")));
    private final Map<String, Object> account = Json.obj(data.get("account"));
    private final List<Map<String, Object>> subtitles = MediaLibrary.maps(data.get("subtitles"));
    /** token -> user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user name (or "" for anonymous) -> downloads used */
    private final Map<String, AtomicInteger> used = new ConcurrentHashMap<>();
    /** link token -> [file_id, format] */
    private final Map<String, String[]> links = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private OpenSubtitlesServer(int port) {
        super(port);
        route("/api/v1/login", this::login);
        route("/api/v1/subtitles", this::search);
        route("/api/v1/download", this::download);
        route("/files/", this::file);
    }

    public static OpenSubtitlesServer start() {
        return start(0);
    }

    public static OpenSubtitlesServer start(int port) {
        OpenSubtitlesServer s = new OpenSubtitlesServer(port);
        s.begin();
        return s;
    }

    /** The API base the app's ralrelor.opensubtitles.url points at. */
    public String apiUrl() {
        return baseUrl() + "/api/v1";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            json(ex, 405, Json.map("message", "Method not allowed", "status", 405));
            return;
        }
        Map<String, Object> body = jsonBody(ex);
        if (!String.valueOf(account.get("username")).equals(body.get("username")) || !String.valueOf(account.get("password")).equals(body.get("password"))) {
            json(ex, 401, Json.map("message", "Error, invalid username/password", "status", 401));
            return;
        }
        String token = hex(24);
        String user = String.valueOf(account.get("username"));
        sessions.put(token, user);
        // The user block is fixed apart from allowed_downloads: user_id, level, vip and
        // ext_installed are constants, not account data.
        json(ex, 200, Json.map("user", Json.map("allowed_downloads", account.get("allowed_downloads"), "level", "Sub leecher",
                "user_id", 424242, "ext_installed", false, "vip", false), "base_url", requestHost(ex), "token", token, "status", 200));
    }

    private static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        String text = bodyText(ex);
        return Json.obj(Json.parse(text.isBlank() ? "{}" : text));
    }

    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>(Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        out.remove("");
        return out;
    }

    private void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Set<String> wanted = words(q.getOrDefault("query", ""));
        Set<String> languages = new HashSet<>();
        for (String l : q.getOrDefault("languages", "").split(",")) if (!l.isBlank()) languages.add(l.trim().toLowerCase(Locale.ROOT));
        // Only the query words and languages are read, so a request giving just an id or a hash
        // gets this 400, unlike the real API, which accepts those alone.
        if (wanted.isEmpty()) {
            json(ex, 400, Json.map("message", "You must provide a query, an id or a hash", "status", 400));
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : subtitles) {
            Set<String> have = words(s.get("title") + " " + s.get("release") + " " + s.get("year"));
            if (!have.containsAll(wanted)) continue;
            if (!languages.isEmpty() && !languages.contains(String.valueOf(s.get("language")))) continue;
            out.add(Json.map("id", String.valueOf(s.get("file_id")), "type", "subtitle", "attributes", Json.map(
                    "subtitle_id", String.valueOf(s.get("file_id")), "language", s.get("language"),
                    "download_count", s.get("download_count"), "hearing_impaired", s.get("hearing_impaired"),
                    "release", s.get("release"), "feature_details", Json.map("title", s.get("title"), "year", s.get("year"),
                            "movie_name", s.get("year") + " - " + s.get("title")),
                    "files", List.of(Json.map("file_id", s.get("file_id"), "cd_number", 1, "file_name", s.get("file_name"))))));
        }
        // All matches come back as one page with fixed paging fields; no page parameter is read.
        json(ex, 200, Json.map("total_pages", 1, "total_count", out.size(), "per_page", 60, "page", 1, "data", out));
    }

    private void download(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            json(ex, 405, Json.map("message", "Method not allowed", "status", 405));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = "";
        if (auth != null && auth.startsWith("Bearer ")) {
            user = sessions.get(auth.substring(7).trim());
            if (user == null) {
                json(ex, 401, Json.map("message", "Invalid token", "status", 401));
                return;
            }
        }
        Map<String, Object> body = jsonBody(ex);
        long fileId = Json.num(body, "file_id", -1);
        Map<String, Object> sub = null;
        for (Map<String, Object> s : subtitles) if (Json.num(s, "file_id", -2) == fileId) sub = s;
        if (sub == null) {
            json(ex, 404, Json.map("message", "File not found", "status", 404));
            return;
        }
        long allowed = user.isEmpty() ? Json.num(data, "anonymous_downloads", 0) : Json.num(account, "allowed_downloads", 0);
        // Counts per user never reset, so once the allowance is used every later download gets 406
        // until the server restarts, despite the 24-hour renewal message.
        AtomicInteger count = used.computeIfAbsent(user, k -> new AtomicInteger());
        if (count.get() >= allowed) {
            json(ex, 406, Json.map("requests", count.get(), "remaining", 0, "message",
                    "You have downloaded your allowed " + allowed + " subtitles for 24h. Your quota will be renewed in 24 hours.", "status", 406));
            return;
        }
        int n = count.incrementAndGet();
        String format = "webvtt".equals(body.get("sub_format")) ? "vtt" : "srt";
        String fileName = String.valueOf(sub.get("file_name")).replaceFirst("\\.srt$", "." + format);
        String token = hex(16);
        // Link tokens are kept for the server's lifetime; a link answers 410 only when its token
        // is unknown, never because of its age.
        links.put(token, new String[] {String.valueOf(fileId), format});
        json(ex, 200, Json.map("link", requestBase(ex) + "/files/" + token + "/" + enc(fileName), "file_name", fileName,
                "requests", n, "remaining", allowed - n, "message", "Your quota will be renewed in 24 hours.",
                "reset_time", "24 hours", "reset_time_utc", java.time.Instant.now().plusSeconds(86_400).toString()));
    }

    private void file(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String[] link = parts.length >= 3 ? links.get(parts[2]) : null;
        Map<String, Object> sub = null;
        if (link != null) for (Map<String, Object> s : subtitles) if (String.valueOf(s.get("file_id")).equals(link[0])) sub = s;
        if (sub == null) {
            text(ex, 410, "text/plain", "This download link has expired.");
            return;
        }
        boolean vtt = link[1].equals("vtt");
        StringBuilder b = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
        int i = 0;
        for (Object c : Json.arr(sub.get("cues"))) {
            List<Object> cue = Json.arr(c);
            String start = String.valueOf(cue.get(0));
            String end = String.valueOf(cue.get(1));
            if (vtt) {
                start = start.replace(',', '.');
                end = end.replace(',', '.');
            }
            b.append(++i).append('\n').append(start).append(" --> ").append(end).append('\n').append(cue.get(2)).append("\n\n");
        }
        text(ex, 200, vtt ? "text/vtt; charset=utf-8" : "application/x-subrip; charset=utf-8", b.toString());
    }

    public static void main(String[] args) throws Exception {
        OpenSubtitlesServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OpenSubtitles API: " + s.apiUrl() + " (account " + s.account.get("username") + " / " + s.account.get("password") + ")");
        Thread.currentThread().join();
    }
}
