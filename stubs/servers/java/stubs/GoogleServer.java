/*
 * Stand-in for Google's OAuth device-code flow, OpenID userinfo / tokeninfo and Drive v3 (files,
 * about, media with Range, resumable / multipart / simple uploads), used by tests and the README's
 * start; not the real service. One server for ralrelor.google.oauth.url, ralrelor.google.api.url
 * and ralrelor.google.openid.url. Tokens are really issued, refreshed and revoked; Drive files are
 * really stored (in a temporary folder). Written from cloud/DeviceFlowDriveAuth.kt,
 * cloud/DeviceFlowLicenseAuth.kt and core/cloud/GoogleDriveApi.kt / CloudStreamProxy.kt.
 * A device code is approved on the verification page (GET/POST /device), by approve(userCode), or,
 * while autoApprove is on, once it has been polled and answered authorization_pending.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GoogleServer extends StandIn {
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    static final long ACCESS_TTL_SEC = 3599;
    static final long DEVICE_CODE_TTL_SEC = 1800;

    public volatile String email = "stand-in.user@example.com";
    public volatile boolean autoApprove = true;

    private final SecureRandom random = new SecureRandom();
    private final Path store;

    static final class DeviceCode {
        final String deviceCode, userCode, clientId, scope;
        final long expiresAt = Instant.now().getEpochSecond() + DEVICE_CODE_TTL_SEC;
        volatile boolean approved, denied, polled, used;

        DeviceCode(String deviceCode, String userCode, String clientId, String scope) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.clientId = clientId;
            this.scope = scope;
        }
    }

    static final class Grant {
        final String refreshToken, clientId, scope;
        volatile boolean revoked;

        Grant(String refreshToken, String clientId, String scope) {
            this.refreshToken = refreshToken;
            this.clientId = clientId;
            this.scope = scope;
        }
    }

    static final class Access {
        final Grant grant;
        final long expiresAt = Instant.now().getEpochSecond() + ACCESS_TTL_SEC;

        Access(Grant grant) {
            this.grant = grant;
        }
    }

    /** A Drive file's metadata; its bytes sit in the store under its id. */
    static final class DriveFile {
        final String id;
        volatile String name, mimeType;
        volatile List<String> parents;
        final String createdTime = Instant.now().toString();
        volatile String modifiedTime = createdTime;
        volatile long size;

        DriveFile(String id, String name, String mimeType, List<String> parents) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.parents = parents;
        }
    }

    static final class Upload {
        final DriveFile file;
        final Long total;
        volatile long received;
        volatile boolean done;

        Upload(DriveFile file, Long total) {
            this.file = file;
            this.total = total;
        }
    }

    private final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Access> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, DriveFile> files = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private GoogleServer(int port) {
        super(port);
        try {
            store = Files.createTempDirectory("drive-stand-in");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        route("/device/code", this::deviceCode);
        route("/device", this::verificationPage);
        route("/token", this::token);
        route("/revoke", this::revoke);
        route("/o/oauth2/revoke", this::revoke);
        route("/userinfo", this::userinfo);
        route("/v1/userinfo", this::userinfo);
        route("/tokeninfo", this::tokeninfo);
        route("/oauth2/v3/tokeninfo", this::tokeninfo);
        route("/oauth2/v3/userinfo", this::userinfo);
        route("/drive/v3/about", this::about);
        route("/drive/v3/files", this::files);
        route("/upload/drive/v3/files", this::upload);
    }

    public static GoogleServer start() {
        return start(0);
    }

    public static GoogleServer start(int port) {
        GoogleServer s = new GoogleServer(port);
        s.begin();
        return s;
    }

    @Override
    public void close() {
        super.close();
        try (var walk = Files.walk(store)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort
        }
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Approves a pending device code by its user code; false when unknown. */
    public boolean approve(String userCode) {
        for (DeviceCode d : deviceCodes.values()) {
            if (d.userCode.equalsIgnoreCase(userCode.trim())) {
                d.approved = true;
                return true;
            }
        }
        return false;
    }

    /** Issues a token pair directly (as if a sign-in had happened); returns the access token. */
    public String issueAccessToken() {
        Grant g = new Grant(randomId(24), "stand-in", "https://www.googleapis.com/auth/drive.file");
        grants.put(g.refreshToken, g);
        String at = "ya29." + randomId(24);
        accessTokens.put(at, new Access(g));
        return at;
    }

    // ---- OAuth ----

    private void deviceCode(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String clientId = f.getOrDefault("client_id", "");
        if (clientId.isBlank()) {
            json(ex, 400, Json.map("error", "invalid_client", "error_description", "The OAuth client was not found."));
            return;
        }
        String user = (randomId(6).replaceAll("[^A-Za-z]", "") + "QWERTYUP").substring(0, 8).toUpperCase(Locale.ROOT);
        user = user.substring(0, 4) + "-" + user.substring(4);
        DeviceCode d = new DeviceCode(randomId(32), user, clientId, f.getOrDefault("scope", ""));
        deviceCodes.put(d.deviceCode, d);
        // The interval is fixed at one second and the token endpoint never answers slow_down, so
        // clients are not held to a polling rate as Google holds them.
        json(ex, 200, Json.map("device_code", d.deviceCode, "user_code", d.userCode, "verification_url", requestBase(ex) + "/device",
                "expires_in", DEVICE_CODE_TTL_SEC, "interval", 1));
    }

    /**
     * Approval needs no sign-in or consent and always stands for the server's email account,
     * unlike Google's page, where the user signs in and picks an account.
     */
    private void verificationPage(HttpExchange ex) throws IOException {
        String msg = "";
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = form(ex);
            boolean ok = approve(f.getOrDefault("user_code", ""));
            msg = ok ? "<p>Device allowed. You can return to your device.</p>" : "<p>That code was not recognised.</p>";
        }
        text(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><body><h1>Connect a device</h1>" + msg
                + "<form method=\"post\"><input name=\"user_code\" placeholder=\"XXXX-XXXX\"><button>Allow</button></form></body></html>");
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String grantType = f.getOrDefault("grant_type", "");
        if (grantType.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            DeviceCode d = deviceCodes.get(f.getOrDefault("device_code", ""));
            // No client_secret is checked here, while Google's token endpoint requires it beside
            // client_id for both device-code and refresh grants.
            if (d == null || d.used || !d.clientId.equals(f.get("client_id"))) {
                json(ex, 400, Json.map("error", "invalid_grant", "error_description", "Malformed auth code."));
            } else if (Instant.now().getEpochSecond() > d.expiresAt) {
                json(ex, 400, Json.map("error", "expired_token", "error_description", "The device code has expired."));
            } else if (d.denied) {
                json(ex, 403, Json.map("error", "access_denied", "error_description", "Forbidden"));
            } else if (!d.approved && !(autoApprove && d.polled)) {
                d.polled = true;
                json(ex, 428, Json.map("error", "authorization_pending", "error_description", "Precondition Required"));
            } else {
                d.used = true;
                Grant g = new Grant("1//" + randomId(32), d.clientId, d.scope);
                grants.put(g.refreshToken, g);
                Map<String, Object> out = accessResponse(g);
                out.put("refresh_token", g.refreshToken);
                // An id token is added whatever the scope, while Google includes one only when
                // openid was requested.
                out.put("id_token", idToken(d.clientId));
                json(ex, 200, out);
            }
            return;
        }
        if (grantType.equals("refresh_token")) {
            Grant g = grants.get(f.getOrDefault("refresh_token", ""));
            // Neither client id nor secret is compared with the grant's, so any client can refresh
            // any refresh token; Google ties a refresh token to its client.
            if (g == null || g.revoked) {
                json(ex, 400, Json.map("error", "invalid_grant", "error_description", "Token has been expired or revoked."));
                return;
            }
            json(ex, 200, accessResponse(g));
            return;
        }
        json(ex, 400, Json.map("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grantType));
    }

    private Map<String, Object> accessResponse(Grant g) {
        String at = "ya29." + randomId(32);
        accessTokens.put(at, new Access(g));
        return Json.map("access_token", at, "expires_in", ACCESS_TTL_SEC, "scope", g.scope, "token_type", "Bearer");
    }

    /** An id token shaped as a JWT (its signature is not a real one). */
    private String idToken(String clientId) {
        long now = Instant.now().getEpochSecond();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(Json.write(Json.map("iss", "stand-in", "aud", clientId, "azp", clientId, "sub", subject(),
                "email", email, "email_verified", true, "iat", now, "exp", now + ACCESS_TTL_SEC)).getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + randomId(64);
    }

    private String subject() {
        // Taken from the email's hash, so changing email changes sub; Google's sub is a fixed
        // account id that does not follow the address.
        return String.valueOf(Math.abs((long) email.hashCode()) + 100000000000L);
    }

    private void revoke(HttpExchange ex) throws IOException {
        String token = form(ex).getOrDefault("token", "");
        Grant g = grants.get(token);
        Access a = accessTokens.get(token);
        if (g == null && a != null) g = a.grant;
        if (g == null) {
            json(ex, 400, Json.map("error", "invalid_token", "error_description", "Token expired or revoked"));
            return;
        }
        g.revoked = true;
        final Grant revoked = g;
        accessTokens.values().removeIf(x -> x.grant == revoked);
        json(ex, 200, Json.map());
    }

    /** The grant behind a valid Bearer (or access_token) token, else null after answering 401. */
    private Access authorised(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim()
                : query(ex).getOrDefault("access_token", "");
        Access a = accessTokens.get(token);
        // Scopes are never compared with the request, so any live token reaches userinfo and every
        // Drive call, where Google answers 403 for insufficient scopes.
        if (a == null || a.grant.revoked || Instant.now().getEpochSecond() > a.expiresAt) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
            json(ex, 401, Json.map("error", Json.map("code", 401, "message", "Request had invalid authentication credentials.",
                    "status", "UNAUTHENTICATED")));
            return null;
        }
        return a;
    }

    private void userinfo(HttpExchange ex) throws IOException {
        if (authorised(ex) == null) return;
        json(ex, 200, Json.map("sub", subject(), "email", email, "email_verified", true, "name", "Stand-in User"));
    }

    private void tokeninfo(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex);
        // Only access tokens are looked up; an id_token parameter, which Google's tokeninfo also
        // accepts, gets invalid_token here.
        Access a = accessTokens.get(q.getOrDefault("access_token", ""));
        if (a == null || a.grant.revoked || Instant.now().getEpochSecond() > a.expiresAt) {
            json(ex, 400, Json.map("error", "invalid_token", "error_description", "Invalid Value"));
            return;
        }
        json(ex, 200, Json.map("azp", a.grant.clientId, "aud", a.grant.clientId, "sub", subject(), "scope", a.grant.scope,
                "exp", String.valueOf(a.expiresAt), "expires_in", String.valueOf(a.expiresAt - Instant.now().getEpochSecond()),
                "email", email, "email_verified", "true"));
    }

    // ---- Drive ----

    private void about(HttpExchange ex) throws IOException {
        if (authorised(ex) == null) return;
        long usage = 0;
        for (DriveFile f : files.values()) usage += f.size;
        // The limit is fixed and nothing enforces it, so uploads never fail for lack of space as
        // they can on Drive.
        json(ex, 200, Json.map("kind", "drive#about",
                "user", Json.map("kind", "drive#user", "displayName", "Stand-in User", "emailAddress", email, "me", true),
                "storageQuota", Json.map("limit", "16106127360", "usage", String.valueOf(usage), "usageInDrive", String.valueOf(usage))));
    }

    static Map<String, Object> meta(DriveFile f) {
        // All fields are always returned and the fields parameter is ignored, while Drive v3 gives
        // only kind, id, name and mimeType unless asked; trashed is always false because PATCH
        // here cannot trash a file as Drive's can.
        Map<String, Object> m = Json.map("kind", "drive#file", "id", f.id, "name", f.name, "mimeType", f.mimeType,
                "parents", f.parents, "createdTime", f.createdTime, "modifiedTime", f.modifiedTime, "trashed", false);
        if (!FOLDER_MIME.equals(f.mimeType)) m.put("size", String.valueOf(f.size));
        return m;
    }

    private Path path(DriveFile f) {
        return store.resolve(f.id);
    }

    private static final Pattern FILE_PATH = Pattern.compile("/drive/v3/files/([^/]+)");

    private void files(HttpExchange ex) throws IOException {
        if (authorised(ex) == null) return;
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/drive/v3/files") || path.equals("/drive/v3/files/")) {
            if (method.equals("GET")) {
                list(ex);
            } else if (method.equals("POST")) {
                Map<String, Object> m = Json.obj(Json.parse(orEmptyObject(bodyText(ex))));
                DriveFile f = create(m);
                Files.write(path(f), new byte[0]);
                json(ex, 200, meta(f));
            } else {
                json(ex, 405, Json.map("error", Json.map("code", 405, "message", "Method not allowed")));
            }
            return;
        }
        Matcher m = FILE_PATH.matcher(path);
        // Only stored ids resolve, so files/root answers 404 where Drive returns the root folder,
        // though listing "'root' in parents" works since parents hold the literal string.
        DriveFile f = m.matches() ? files.get(dec(m.group(1))) : null;
        if (f == null) {
            json(ex, 404, Json.map("error", Json.map("code", 404, "message", "File not found: " + (m.matches() ? m.group(1) : path) + ".")));
            return;
        }
        switch (method) {
            case "GET":
            case "HEAD":
                if ("media".equals(query(ex).get("alt"))) {
                    if (FOLDER_MIME.equals(f.mimeType)) {
                        json(ex, 403, Json.map("error", Json.map("code", 403, "message", "Only files with binary content can be downloaded.")));
                    } else {
                        sendRanged(ex, f.mimeType, Files.readAllBytes(path(f)));
                    }
                } else {
                    json(ex, 200, meta(f));
                }
                return;
            case "DELETE":
                delete(f);
                send(ex, 204, null, new byte[0]);
                return;
            case "PATCH": {
                Map<String, Object> body = Json.obj(Json.parse(orEmptyObject(bodyText(ex))));
                if (body.get("name") != null) f.name = String.valueOf(body.get("name"));
                Map<String, String> q = query(ex);
                if (q.containsKey("addParents") || q.containsKey("removeParents")) {
                    List<String> parents = new ArrayList<>(f.parents);
                    if (q.containsKey("removeParents")) parents.removeAll(List.of(q.get("removeParents").split(",")));
                    // Parents are added unchecked, so a file can gain several parents or ones that
                    // do not exist, whereas Drive keeps one parent per file.
                    if (q.containsKey("addParents")) parents.addAll(List.of(q.get("addParents").split(",")));
                    f.parents = parents;
                }
                f.modifiedTime = Instant.now().toString();
                json(ex, 200, meta(f));
                return;
            }
            default:
                json(ex, 405, Json.map("error", Json.map("code", 405, "message", "Method not allowed")));
        }
    }

    private static String orEmptyObject(String s) {
        return s.isBlank() ? "{}" : s;
    }

    private DriveFile create(Map<String, Object> m) {
        // Parent ids are kept as given, with no check that they exist or are folders; Drive
        // answers 404 for an unknown parent.
        List<String> parents = new ArrayList<>();
        for (Object p : Json.arr(m.get("parents"))) parents.add(String.valueOf(p));
        if (parents.isEmpty()) parents.add("root");
        String mime = m.get("mimeType") == null ? "application/octet-stream" : String.valueOf(m.get("mimeType"));
        DriveFile f = new DriveFile(randomId(21), m.get("name") == null ? "Untitled" : String.valueOf(m.get("name")), mime, parents);
        files.put(f.id, f);
        return f;
    }

    private void delete(DriveFile f) throws IOException {
        files.remove(f.id);
        Files.deleteIfExists(path(f));
        for (DriveFile c : new ArrayList<>(files.values())) if (c.parents.contains(f.id)) delete(c);
    }

    private void list(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        List<DriveFile> out = new ArrayList<>();
        try {
            List<String[]> clauses = parseQuery(q.getOrDefault("q", ""));
            for (DriveFile f : files.values()) if (matches(f, clauses)) out.add(f);
        } catch (IllegalArgumentException e) {
            json(ex, 400, Json.map("error", Json.map("code", 400, "message", "Invalid Value", "reason", "invalid", "location", "q")));
            return;
        }
        String orderBy = q.getOrDefault("orderBy", "");
        Comparator<DriveFile> order = Comparator.comparing(f -> f.name.toLowerCase(Locale.ROOT));
        if (!orderBy.isBlank()) {
            // Only the first key counts, and only modifiedTime or createdTime change the order;
            // other Drive keys such as folder or recency fall back to name.
            String[] first = orderBy.split(",")[0].trim().split("\\s+");
            switch (first[0]) {
                case "modifiedTime": order = Comparator.comparing(f -> f.modifiedTime); break;
                case "createdTime": order = Comparator.comparing(f -> f.createdTime); break;
                default: break;
            }
            if (first.length > 1 && first[1].equalsIgnoreCase("desc")) order = order.reversed();
        }
        out.sort(order);
        int pageSize = (int) Math.max(1, Math.min(1000, IptvServer.parseLong(q.getOrDefault("pageSize", "100"))));
        int from = (int) Math.max(0, IptvServer.parseLong(q.getOrDefault("pageToken", "0")));
        int to = Math.min(out.size(), from + pageSize);
        List<Object> page = new ArrayList<>();
        for (DriveFile f : out.subList(Math.min(from, out.size()), to)) page.add(meta(f));
        Map<String, Object> body = Json.map("kind", "drive#fileList", "incompleteSearch", false, "files", page);
        if (to < out.size()) body.put("nextPageToken", String.valueOf(to));
        json(ex, 200, body);
    }

    /**
     * The grammar covers only 'id' in parents and name, mimeType or trashed with =, != or
     * contains, joined by and; or, not, parentheses and date comparisons that Drive accepts give
     * 400 here.
     */
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(name|mimeType|trashed)\\s*(=|!=|contains)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*");

    /** Clauses joined by "and": [field, op, value]; parents clauses are ["parents", "in", id]. */
    static List<String[]> parseQuery(String q) {
        List<String[]> out = new ArrayList<>();
        if (q.isBlank()) return out;
        for (String part : splitAnd(q)) {
            Matcher m = CLAUSE.matcher(part);
            if (!m.matches()) throw new IllegalArgumentException(part);
            if (m.group(1) != null) out.add(new String[] {"parents", "in", unescape(m.group(1))});
            else out.add(new String[] {m.group(2), m.group(3), m.group(4) != null ? unescape(m.group(4)) : m.group(5)});
        }
        return out;
    }

    private static List<String> splitAnd(String q) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(q.substring(start, i));
                start = i + 5;
                i += 4;
            }
        }
        parts.add(q.substring(start));
        return parts;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static boolean matches(DriveFile f, List<String[]> clauses) {
        for (String[] c : clauses) {
            boolean ok;
            switch (c[0]) {
                case "parents": ok = f.parents.contains(c[2]); break;
                case "trashed": ok = c[2].equals("false") == c[1].equals("="); break;
                default: {
                    String v = c[0].equals("name") ? f.name : f.mimeType;
                    ok = c[1].equals("contains") ? v.contains(c[2]) : v.equals(c[2]) == c[1].equals("=");
                }
            }
            if (!ok) return false;
        }
        return true;
    }

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String type = q.getOrDefault("uploadType", "media");
        String method = ex.getRequestMethod();
        // A session URI is its own authorisation, as with Drive.
        if (type.equals("resumable") && q.containsKey("upload_id")) {
            if (method.equals("DELETE")) {
                Upload u = uploads.remove(q.get("upload_id"));
                Files.deleteIfExists(store.resolve("upload-" + q.get("upload_id")));
                send(ex, u == null ? 404 : 499, null, new byte[0]);
            } else {
                resumableChunk(ex, q.get("upload_id"));
            }
            return;
        }
        if (authorised(ex) == null) return;
        // Any method but POST gets 405, so replacing an existing file's content by a PATCH upload,
        // which Drive supports, is not possible here.
        if (!method.equals("POST")) {
            json(ex, 405, Json.map("error", Json.map("code", 405, "message", "Method not allowed")));
            return;
        }
        switch (type) {
            case "resumable": {
                Map<String, Object> m = Json.obj(Json.parse(orEmptyObject(bodyText(ex))));
                String contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
                if (m.get("mimeType") == null && contentType != null) m.put("mimeType", contentType);
                String len = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
                DriveFile f = new DriveFile(randomId(21), m.get("name") == null ? "Untitled" : String.valueOf(m.get("name")),
                        m.get("mimeType") == null ? "application/octet-stream" : String.valueOf(m.get("mimeType")), parentsOf(m));
                String id = randomId(24);
                uploads.put(id, new Upload(f, len == null ? null : Long.parseLong(len.trim())));
                Files.write(store.resolve("upload-" + id), new byte[0]);
                ex.getResponseHeaders().set("Location", requestBase(ex) + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                send(ex, 200, "application/json; charset=utf-8", new byte[0]);
                return;
            }
            case "multipart": {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                // Any Content-Type carrying a boundary is accepted; Drive expects
                // multipart/related.
                Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
                if (!bm.find()) {
                    json(ex, 400, Json.map("error", Json.map("code", 400, "message", "Missing multipart boundary")));
                    return;
                }
                List<byte[][]> parts = multipart(body(ex), bm.group(1));
                if (parts.size() < 2) {
                    json(ex, 400, Json.map("error", Json.map("code", 400, "message", "Expected metadata and media parts")));
                    return;
                }
                Map<String, Object> m = Json.obj(Json.parse(orEmptyObject(new String(parts.get(0)[1], StandardCharsets.UTF_8))));
                String mediaType = header(new String(parts.get(1)[0], StandardCharsets.ISO_8859_1), "content-type");
                if (m.get("mimeType") == null && mediaType != null) m.put("mimeType", mediaType);
                DriveFile f = create(m);
                Files.write(path(f), parts.get(1)[1]);
                f.size = parts.get(1)[1].length;
                json(ex, 200, meta(f));
                return;
            }
            default: {
                byte[] data = body(ex);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                DriveFile f = create(Json.map("mimeType", ct));
                Files.write(path(f), data);
                f.size = data.length;
                json(ex, 200, meta(f));
            }
        }
    }

    private static List<String> parentsOf(Map<String, Object> m) {
        List<String> parents = new ArrayList<>();
        for (Object p : Json.arr(m.get("parents"))) parents.add(String.valueOf(p));
        if (parents.isEmpty()) parents.add("root");
        return parents;
    }

    /**
     * One PUT of a resumable session: "bytes a-b/total", "bytes a-b/*" (length not known yet) or
     * "bytes * /total" (status query or an empty last chunk). 308 with Range while incomplete.
     */
    private void resumableChunk(HttpExchange ex, String id) throws IOException {
        Upload u = uploads.get(id);
        if (u == null) {
            json(ex, 404, Json.map("error", Json.map("code", 404, "message", "Upload session not found")));
            return;
        }
        Path part = store.resolve("upload-" + id);
        String cr = ex.getRequestHeaders().getFirst("Content-Range");
        byte[] data = body(ex);
        Long total = u.total;
        long start = u.received;
        if (cr != null) {
            Matcher m = CONTENT_RANGE.matcher(cr.trim());
            if (!m.matches()) {
                json(ex, 400, Json.map("error", Json.map("code", 400, "message", "Bad Content-Range")));
                return;
            }
            if (!m.group(3).equals("*")) total = Long.parseLong(m.group(3));
            if (m.group(1) != null) start = Long.parseLong(m.group(1));
        } else {
            total = start + data.length;
        }
        synchronized (u) {
            if (u.done) {
                json(ex, 200, meta(u.file));
                return;
            }
            if (start > u.received) {
                json(ex, 400, Json.map("error", Json.map("code", 400, "message", "Chunk starts after the bytes received so far")));
                return;
            }
            // Chunks of any size are taken, where Drive requires each chunk but the last to be a
            // multiple of 256 KiB.
            int skip = (int) (u.received - start);
            if (skip < data.length) {
                try (RandomAccessFile raf = new RandomAccessFile(part.toFile(), "rw")) {
                    raf.seek(u.received);
                    raf.write(data, skip, data.length - skip);
                }
                u.received += data.length - skip;
            }
            if (total != null && u.received >= total) {
                DriveFile f = u.file;
                f.size = u.received;
                Files.move(part, path(f), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                files.put(f.id, f);
                u.done = true;
                json(ex, 200, meta(f));
                return;
            }
            if (u.received > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (u.received - 1));
            ex.getResponseHeaders().set("Content-Length", "0");
            ex.sendResponseHeaders(308, -1);
        }
    }

    /** Parts of a multipart body as [headers, content]. */
    static List<byte[][]> multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            int contentEnd = next;
            if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') contentEnd -= 2;
            byte[] headers = java.util.Arrays.copyOfRange(body, start, headerEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            parts.add(new byte[][] {headers, content});
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        GoogleServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Google OAuth / Drive / OpenID: " + s.baseUrl() + " (account " + s.email + ")");
        Thread.currentThread().join();
    }
}
