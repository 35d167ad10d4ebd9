/*
 * Stand-in for the licence portal (ralrelor.license.url: license.php, device_unregister_api.php,
 * google_device_register_api.php and its two browser pages), used by tests and the README's start;
 * not the real service. It ALWAYS refuses: no licence, token or registration for any device.
 * Written from core/license/LicensePortal.kt and LicenseRepository.kt.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class LicencePortal extends StandIn {
    private static final String REFUSAL = "No licence is available for this device.";

    private LicencePortal(int port) {
        super(port);
        route("/license.php", ex -> {
            Map<String, Object> req = request(ex);
            json(ex, 200, Json.map("ok", true, "license_type", "none", "permissions", List.of(),
                    "mac", req.get("mac"), "motherboard_uuid", req.get("motherboard_uuid"), "message", REFUSAL));
        });
        route("/device_unregister_api.php", ex -> {
            request(ex);
            json(ex, 200, Json.map("ok", false, "error", "not_registered", "message", "This device is not registered to any account."));
        });
        route("/google_device_register_api.php", ex -> {
            request(ex);
            json(ex, 200, Json.map("ok", false, "error", "no_license", "message", REFUSAL));
        });
        route("/license_new.php", ex -> page(ex, "Upgrade"));
        route("/google_register_device.php", ex -> page(ex, "Register with Google"));
    }

    public static LicencePortal start() {
        return start(0);
    }

    public static LicencePortal start(int port) {
        LicencePortal s = new LicencePortal(port);
        s.begin();
        return s;
    }

    /** Request fields from a JSON or form body, or the query string. */
    static Map<String, Object> request(HttpExchange ex) throws IOException {
        String body = bodyText(ex).trim();
        if (body.startsWith("{")) {
            try {
                return Json.obj(Json.parse(body));
            } catch (IllegalArgumentException ignored) {
                // fall through to form fields
            }
        }
        Map<String, Object> m = new java.util.LinkedHashMap<>(query(ex));
        m.putAll(parseForm(body));
        return m;
    }

    private static void page(HttpExchange ex, String title) throws IOException {
        text(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + REFUSAL + "</p></body></html>");
    }

    public static void main(String[] args) throws Exception {
        LicencePortal s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence portal (always refuses): " + s.baseUrl());
        Thread.currentThread().join();
    }
}
