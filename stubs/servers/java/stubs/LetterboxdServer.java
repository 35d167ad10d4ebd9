/*
 * Stand-in for the web search page (ralrelor.duckduckgo.url: /html/?q=) and the Letterboxd film
 * pages (ralrelor.letterboxd.url: /film/<slug>/) that core/letterboxd/LetterboxdLookup.kt reads,
 * used by tests and the README's start; not the real service. The search answers from
 * data/letterboxd/films.json (every word of a title must be in the query) with result links that
 * name the film page; film pages carry og:title / og:description / og:image and a description.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LetterboxdServer extends StandIn {
    private final List<Map<String, Object>> films =
            MediaLibrary.maps(Json.obj(Json.parse(dataText("letterboxd/films.json"))).get("films"));
    private final byte[] png = data("media/logo.png");

    private LetterboxdServer(int port) {
        super(port);
        route("/html/", this::search);
        route("/film/", this::film);
        // Every poster path gets the same logo image, whatever film slug it names.
        route("/posters/", ex -> send(ex, 200, "image/png", png));
    }

    public static LetterboxdServer start() {
        return start(0);
    }

    public static LetterboxdServer start(int port) {
        LetterboxdServer s = new LetterboxdServer(port);
        s.begin();
        return s;
    }

    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>(Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        out.remove("");
        return out;
    }

    private void search(HttpExchange ex) throws IOException {
        Set<String> query = words(query(ex).getOrDefault("q", ""));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>Search</title></head><body><div id=\"links\">\n");
        int hits = 0;
        for (Map<String, Object> f : films) {
            if (!query.containsAll(words(String.valueOf(f.get("title"))))) continue;
            hits++;
            // Result links always name the public letterboxd.com host, not this server's address.
            String url = "https://letterboxd.com/film/" + f.get("slug") + "/";
            b.append("<div class=\"result\"><h2 class=\"result__title\"><a class=\"result__a\" href=\"").append(url).append("\">")
                    .append(IptvServer.xml(f.get("title") + " (" + f.get("year") + ")")).append(" \u2022 Letterboxd</a></h2>")
                    .append("<a class=\"result__url\" href=\"").append(url).append("\">letterboxd.com/film/").append(f.get("slug"))
                    .append("/</a></div>\n");
        }
        if (hits == 0) b.append("<div class=\"no-results\">No results.</div>\n");
        text(ex, 200, "text/html; charset=utf-8", b.append("</div></body></html>\n").toString());
    }

    private void film(HttpExchange ex) throws IOException {
        String slug = ex.getRequestURI().getPath().substring("/film/".length()).replaceAll("/+$", "");
        for (Map<String, Object> f : films) {
            if (!slug.equals(f.get("slug"))) continue;
            String title = IptvServer.xml(f.get("title") + " (" + f.get("year") + ")");
            String desc = IptvServer.xml(String.valueOf(f.get("description")));
            // The title tag carries a fixed director phrase instead of a real director name.
            text(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\">"
                    + "<title>" + title + " directed by someone \u2022 Letterboxd</title>"
                    + "<meta name=\"description\" content=\"" + desc + "\" />"
                    + "<meta property=\"og:title\" content=\"" + title + "\" />"
                    + "<meta property=\"og:description\" content=\"" + desc + "\" />"
                    + "<meta property=\"og:image\" content=\"" + requestBase(ex) + "/posters/" + slug + ".png\" />"
                    + "<meta property=\"og:type\" content=\"video.movie\" />"
                    + "</head><body><h1>" + title + "</h1><p>" + desc + "</p></body></html>");
            return;
        }
        text(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Film not found</h1></body></html>");
    }

    public static void main(String[] args) throws Exception {
        LetterboxdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Search + Letterboxd pages: " + s.baseUrl());
        Thread.currentThread().join();
    }
}
