/*
 * Stand-in for the IPTV sources catalogue (ralrelor.catalog.url = <base>/iptvsources/catalog.json,
 * country playlists under <base>/iptvsources/streams/), used by tests and the README's start; not
 * the real service. Builds the catalogue JSON and each country's M3U from data/catalog/catalog.json;
 * their channels are endless live MPEG-TS streams of the sample. Written from
 * core/playlist/IptvCatalogApi.kt, IptvCatalog.kt / IptvCountry.kt / IptvSource.kt.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CatalogServer extends StandIn {
    private final Map<String, Object> data = Json.obj(Json.parse(dataText("catalog/catalog.json")));
    private final byte[] ts = data("media/sample.ts");

    private CatalogServer(int port) {
        super(port);
        route("/iptvsources/catalog.json", this::catalog);
        route("/iptvsources/streams/", this::playlist);
        route("/iptvsources/live/", this::live);
    }

    public static CatalogServer start() {
        return start(0);
    }

    public static CatalogServer start(int port) {
        CatalogServer s = new CatalogServer(port);
        s.begin();
        return s;
    }

    public String catalogUrl() {
        return baseUrl() + "/iptvsources/catalog.json";
    }

    /** The prefix every approved playlist URL starts with. */
    public String streamsPrefix() {
        return baseUrl() + "/iptvsources/streams/";
    }

    private void catalog(HttpExchange ex) throws IOException {
        String base = requestBase(ex);
        List<Object> countries = new ArrayList<>();
        for (Map<String, Object> c : MediaLibrary.maps(data.get("countries"))) {
            List<Object> sources = new ArrayList<>();
            for (Map<String, Object> s : MediaLibrary.maps(c.get("sources"))) {
                sources.add(Json.map("source", s.get("source"), "filename", s.get("filename"),
                        "url", base + "/iptvsources/streams/" + s.get("filename")));
            }
            countries.add(Json.map("code", c.get("code"), "name", c.get("name"), "sources", sources));
        }
        json(ex, 200, Json.map("generated_at", data.get("generated_at"), "source_repo", data.get("source_repo"), "countries", countries));
    }

    private Map<String, Object> source(String filename) {
        for (Map<String, Object> c : MediaLibrary.maps(data.get("countries"))) {
            for (Map<String, Object> s : MediaLibrary.maps(c.get("sources"))) if (filename.equals(s.get("filename"))) return s;
        }
        return null;
    }

    private void playlist(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/iptvsources/streams/".length());
        Map<String, Object> s = source(name);
        if (s == null) {
            notFound(ex);
            return;
        }
        String base = requestBase(ex);
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Map<String, Object> ch : MediaLibrary.maps(s.get("channels"))) {
            b.append("#EXTINF:-1 tvg-id=\"").append(ch.get("tvg_id")).append("\" tvg-name=\"").append(ch.get("name"))
                    .append("\" group-title=\"").append(ch.get("group")).append("\",").append(ch.get("name")).append('\n')
                    .append(base).append("/iptvsources/live/").append(ch.get("id")).append(".ts\n");
        }
        text(ex, 200, "audio/x-mpegurl", b.toString());
    }

    private void live(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring("/iptvsources/live/".length()).replaceFirst("\\.ts$", "");
        for (Map<String, Object> c : MediaLibrary.maps(data.get("countries"))) {
            for (Map<String, Object> s : MediaLibrary.maps(c.get("sources"))) {
                for (Map<String, Object> ch : MediaLibrary.maps(s.get("channels"))) {
                    if (id.equals(ch.get("id")) && path.endsWith(".ts")) {
                        streamLoop(ex, ts, IptvServer.SAMPLE_TS_SEC);
                        return;
                    }
                }
            }
        }
        notFound(ex);
    }

    public static void main(String[] args) throws Exception {
        CatalogServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sources catalogue: " + s.catalogUrl());
        Thread.currentThread().join();
    }
}
