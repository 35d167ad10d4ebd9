/*
 * Stand-in for the cloud backup service (ralrelor.backup.url: backup_player_settings.php,
 * account_sync.php, pending_sync.php, register_push_token.php), used by tests and the README's
 * start; not the real service. It really stores what devices upload (in memory, per device MAC +
 * motherboard UUID): backups to list and download, an account change log, push tokens and
 * pending config notices. Written from core/backup/CloudBackupApi.kt, CloudBackupListParser.kt
 * and core/account/AccountProfiles.kt (syncRequest / applySync).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class BackupServer extends StandIn {
    /** Raw payload limit, as the client's MAX_PAYLOAD_BYTES. */
    static final int MAX_PAYLOAD_BYTES = 1_048_576;
    /** Row markers the client's CloudBackupListParser / download read (BackupClientIdentity). */
    private static final String META_PASSWORD = "a9Dk4S";
    private static final String META_PASSWORD_TRUE = "Y7p2Nc";
    private static final String META_PASSWORD_FALSE = "U5w8Jr";
    private static final String META_COMPRESSION = "f7Qx2L";
    private static final String META_COMPRESSION_GZIP = "B2mR5w";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public static final class Backup {
        public final long id;
        public final String label;
        public final String appType;
        public final byte[] payload;
        public final String passwordHash;
        public final String createdAt;

        Backup(long id, String label, String appType, byte[] payload, String passwordHash) {
            this.id = id;
            this.label = label;
            this.appType = appType;
            this.payload = payload;
            this.passwordHash = passwordHash;
            this.createdAt = TIME.format(Instant.now());
        }
    }

    /** One device's (account's) stored state. */
    public static final class Account {
        public final List<Backup> backups = new ArrayList<>();
        /** Account change log: entry n holds the ops that made revision n + 1. */
        public final List<List<Object>> changes = new ArrayList<>();
        public volatile String pushToken;
        /** Pending notices: {message_id, backup_id, kind}. */
        public final List<Map<String, Object>> pending = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong messageIds = new AtomicLong();

    private BackupServer(int port) {
        super(port);
        route("/backup_player_settings.php", this::backup);
        route("/account_sync.php", this::accountSync);
        route("/register_push_token.php", this::registerPushToken);
        route("/pending_sync.php", this::pendingSync);
    }

    public static BackupServer start() {
        return start(0);
    }

    public static BackupServer start(int port) {
        BackupServer s = new BackupServer(port);
        s.begin();
        return s;
    }

    /** The stored state of a device, created on first use. */
    public Account account(String mac, String motherboardUuid) {
        return accounts.computeIfAbsent(key(mac, motherboardUuid), k -> new Account());
    }

    private static String key(Object mac, Object uuid) {
        return (String.valueOf(mac) + "|" + String.valueOf(uuid)).toLowerCase(java.util.Locale.ROOT);
    }

    /** Queues a pending config notice for a device (what a push would announce); returns its message id. */
    public long announce(String mac, String motherboardUuid, String kind, Long backupId) {
        long id = messageIds.incrementAndGet();
        Account a = account(mac, motherboardUuid);
        synchronized (a) {
            a.pending.add(Json.map("message_id", id, "backup_id", backupId, "kind", kind));
        }
        return id;
    }

    /** Request body as JSON; null when the identity is missing (answered already). */
    private Map<String, Object> identified(HttpExchange ex) throws IOException {
        Map<String, Object> req = LicencePortal.request(ex);
        if (isBlank(req.get("mac")) || isBlank(req.get("motherboard_uuid"))) {
            json(ex, 400, Json.map("ok", false, "error", "missing_identity", "message", "mac and motherboard_uuid are required."));
            return null;
        }
        return req;
    }

    private static boolean isBlank(Object o) {
        return o == null || String.valueOf(o).isBlank();
    }

    private void backup(HttpExchange ex) throws IOException {
        Map<String, Object> req = identified(ex);
        if (req == null) return;
        Account a = account(String.valueOf(req.get("mac")), String.valueOf(req.get("motherboard_uuid")));
        String action = String.valueOf(req.get("action"));
        synchronized (a) {
            switch (action) {
                case "list": {
                    List<Object> rows = new ArrayList<>();
                    for (int i = a.backups.size() - 1; i >= 0; i--) rows.add(row(a.backups.get(i)));
                    json(ex, 200, Json.map("ok", true, "backups", rows));
                    return;
                }
                case "upload": {
                    byte[] payload;
                    try {
                        payload = Base64.getMimeDecoder().decode(String.valueOf(req.get("payload")));
                    } catch (IllegalArgumentException e) {
                        json(ex, 400, Json.map("ok", false, "error", "bad_payload", "message", "Payload is not base64."));
                        return;
                    }
                    if (req.get("payload") == null || payload.length == 0) {
                        json(ex, 400, Json.map("ok", false, "error", "empty_payload", "message", "No backup payload."));
                        return;
                    }
                    if (payload.length > MAX_PAYLOAD_BYTES) {
                        json(ex, 413, Json.map("ok", false, "error", "payload_too_large"));
                        return;
                    }
                    String hash = isBlank(req.get("password_hash")) ? null : String.valueOf(req.get("password_hash"));
                    Backup b = new Backup(ids.incrementAndGet(), isBlank(req.get("label")) ? null : String.valueOf(req.get("label")),
                            isBlank(req.get("app_type")) ? null : String.valueOf(req.get("app_type")), payload, hash);
                    a.backups.add(b);
                    json(ex, 200, Json.map("ok", true, "backup_id", b.id, "updated_at", b.createdAt, "size_bytes", (long) payload.length));
                    return;
                }
                case "download": {
                    Backup b = null;
                    long wanted = req.get("backup_id") == null ? -1 : IptvServer.parseLong(String.valueOf(req.get("backup_id")));
                    for (Backup c : a.backups) if (wanted < 0 || c.id == wanted) b = c;
                    if (b == null) {
                        json(ex, 404, Json.map("ok", false, "error", "no_backup"));
                        return;
                    }
                    Map<String, Object> out = Json.map("ok", true, "backup_id", b.id, "updated_at", b.createdAt,
                            "payload", Base64.getEncoder().encodeToString(b.payload),
                            META_PASSWORD, b.passwordHash != null ? META_PASSWORD_TRUE : META_PASSWORD_FALSE);
                    if (b.passwordHash == null) out.put(META_COMPRESSION, META_COMPRESSION_GZIP);
                    json(ex, 200, out);
                    return;
                }
                default:
                    json(ex, 400, Json.map("ok", false, "error", "unknown_action"));
            }
        }
    }

    private static Map<String, Object> row(Backup b) {
        return Json.map("id", b.id, "device_label", "Stand-in device", "app_type", b.appType, "label", b.label,
                "size_bytes", (long) b.payload.length, "password_protected", b.passwordHash != null,
                "origin", "upload", "created_at", b.createdAt, "updated_at", b.createdAt);
    }

    /**
     * Appends the request's ops as a new revision and answers with every change after the
     * revision the device last saw (its own new ops excluded) and the new revision.
     */
    private void accountSync(HttpExchange ex) throws IOException {
        Map<String, Object> req = identified(ex);
        if (req == null) return;
        Account a = account(String.valueOf(req.get("mac")), String.valueOf(req.get("motherboard_uuid")));
        long seen = req.get("revision") instanceof Number ? ((Number) req.get("revision")).longValue() : 0;
        List<Object> ops = Json.arr(req.get("ops"));
        synchronized (a) {
            int before = a.changes.size();
            List<Object> changes = new ArrayList<>();
            for (int r = (int) Math.max(0, Math.min(seen, before)); r < before; r++) changes.add(Json.map("revision", r + 1, "ops", a.changes.get(r)));
            if (!ops.isEmpty()) a.changes.add(ops);
            json(ex, 200, Json.map("ok", true, "revision", a.changes.size(), "full", false, "changes", changes));
        }
    }

    private void registerPushToken(HttpExchange ex) throws IOException {
        Map<String, Object> req = identified(ex);
        if (req == null) return;
        Object token = req.get("token");
        if (isBlank(token)) {
            json(ex, 400, Json.map("ok", false, "error", "missing_token"));
            return;
        }
        account(String.valueOf(req.get("mac")), String.valueOf(req.get("motherboard_uuid"))).pushToken = String.valueOf(token);
        json(ex, 200, Json.map("ok", true));
    }

    /** action "check" answers the oldest pending notice (or none); "ack" with message_id removes it. */
    private void pendingSync(HttpExchange ex) throws IOException {
        Map<String, Object> req = identified(ex);
        if (req == null) return;
        Account a = account(String.valueOf(req.get("mac")), String.valueOf(req.get("motherboard_uuid")));
        synchronized (a) {
            switch (String.valueOf(req.get("action"))) {
                case "check":
                    json(ex, 200, Json.map("ok", true, "pending", a.pending.isEmpty() ? null : a.pending.get(0)));
                    return;
                case "ack": {
                    long id = req.get("message_id") == null ? -1 : IptvServer.parseLong(String.valueOf(req.get("message_id")));
                    boolean removed = a.pending.removeIf(p -> Json.num(p, "message_id", -2) == id);
                    json(ex, removed ? 200 : 404, removed ? Json.map("ok", true) : Json.map("ok", false, "error", "unknown_message"));
                    return;
                }
                default:
                    json(ex, 400, Json.map("ok", false, "error", "unknown_action"));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        BackupServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud backup: " + s.baseUrl());
        Thread.currentThread().join();
    }
}
