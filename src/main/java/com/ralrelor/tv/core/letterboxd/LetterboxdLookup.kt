/*
 * Looks up a film title on Letterboxd by searching the DuckDuckGo HTML endpoint, taking the first
 * Letterboxd film link in the results, fetching that page and reading its meta tags. The lookup
 * method runs on the IO dispatcher and chains the private helpers in that order. A blank query, a
 * failed fetch or a missing film link gives null rather than an exception. Both requests go
 * through fetchText with the headers from browserHeaders. System properties can replace both base
 * URLs.
 */
package com.ralrelor.tv.core.letterboxd

import com.ralrelor.tv.core.xtream.XtreamApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

class LetterboxdLookup(
    private val client: OkHttpClient = XtreamApi.defaultClient(),
) {
    suspend fun lookup(title: String): LetterboxdInfo? = withContext(Dispatchers.IO) {
        val query = title.trim()
        if (query.isEmpty()) return@withContext null

        // Null here means the search fetch failed or no usable film link was found.
        val filmUrl = findFilmUrlViaDuckDuckGo(query) ?: return@withContext null

        // Fetch errors and non-200 replies are turned into null here, the same way as for the
        // search request.
        val filmHtml = runCatching { fetchText(filmUrl) }.getOrNull() ?: return@withContext null
        parseFilmPage(filmHtml, filmUrl)
    }

    private fun findFilmUrlViaDuckDuckGo(query: String): String? {
        val searchUrl = (System.getProperty("ralrelor.duckduckgo.url") ?: SEARCH_URL) + "/html/?q=" + URLEncoder.encode("$query letterboxd.com film", Charsets.UTF_8.name())
        val html = runCatching { fetchText(searchUrl) }.getOrNull() ?: return null
        return extractFirstLetterboxdFilmUrl(html)
    }

    private fun fetchText(url: String): String {
        val request = Request.Builder()
            .url(url)
            .let { req ->
                browserHeaders(url).forEach { (k, v) -> req.header(k, v) }
                req
            }
            .build()

        // The use block closes the response. A non-200 status or a null body throws, and callers
        // catch that with runCatching.
        client.newCall(request).execute().use { resp ->
            if (resp.code != 200) throw IllegalStateException("HTTP ${resp.code} from $url")
            return resp.body?.string() ?: throw IllegalStateException("Empty body from $url")
        }
    }

    companion object {
        private const val SEARCH_URL = "https://html.duckduckgo.com"

        private const val FILM_URL = "https://letterboxd.com"

        private const val CHROME_MAJOR = "131"

        private const val SEC_CH_UA =
            "\"Google Chrome\";v=\"$CHROME_MAJOR\", \"Chromium\";v=\"$CHROME_MAJOR\", \"Not_A Brand\";v=\"24\""

        private const val BROWSER_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$CHROME_MAJOR.0.0.0 Safari/537.36"

        private const val CHROME_HTML_ACCEPT =
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7"
    }

    private fun browserHeaders(targetUrl: String): Map<String, String> {
        // Sec-Fetch-Site is browser-truthful, not constant: same-origin navigation within DuckDuckGo,
        // cross-site navigation into anything else (e.g. Letterboxd film pages fetched via search results).
        val targetHost = runCatching { URL(targetUrl).host.lowercase(Locale.ROOT) }.getOrDefault("")
        // A URL that cannot be parsed leaves the host empty, so it is treated as cross-site.
        val secFetchSite = if (targetHost.contains("duckduckgo.com")) "same-origin" else "cross-site"

        return mapOf(
            "User-Agent" to BROWSER_UA,
            "Accept" to CHROME_HTML_ACCEPT,
            "Accept-Language" to "en-US,en;q=0.9",
            "Cache-Control" to "max-age=0",
            "Upgrade-Insecure-Requests" to "1",
            "Referer" to "https://duckduckgo.com/",
            "Sec-Fetch-Dest" to "document",
            "Sec-Fetch-Mode" to "navigate",
            "Sec-Fetch-Site" to secFetchSite,
            "Sec-Fetch-User" to "?1",
            "Sec-Ch-Ua" to SEC_CH_UA,
            "Sec-Ch-Ua-Mobile" to "?0",
            "Sec-Ch-Ua-Platform" to "\"Android\"",
        )
    }

    private fun extractFirstLetterboxdFilmUrl(html: String): String? {
        // The slug is lowercase letters and digits joined by single hyphens. For example,
        // letterboxd.com/film/the-thing-1982/ yields the-thing-1982. Because the match ignores
        // case, the slug is lowercased on the next line.
        val filmUrlRegex = Regex("letterboxd\\.com/film/([a-z0-9]+(?:-[a-z0-9]+)*)/?", RegexOption.IGNORE_CASE)
        for (match in filmUrlRegex.findAll(html)) {
            val slug = match.groupValues[1].lowercase(Locale.ROOT)
            // These slugs are listing paths rather than films. The first match that is not one of
            // them wins, and the rebuilt URL always ends with a slash.
            if (slug in setOf("films", "film", "popular", "new", "watchlist")) continue
            return (System.getProperty("ralrelor.letterboxd.url") ?: FILM_URL) + "/film/$slug/"
        }
        return null
    }

    private fun parseFilmPage(html: String, letterboxdUrl: String): LetterboxdInfo {
        // A poster is kept only when the og:image value is an absolute http or https URL.
        val posterUrl = pickMeta(html, property = "og:image")?.takeIf { it.startsWith("http") }
        val ogTitleRaw = pickMeta(html, property = "og:title").orEmpty()
        // Strip a trailing "• Letterboxd", "· Letterboxd", "| Letterboxd" or "- Letterboxd" suffix.
        val stripped = ogTitleRaw
            .replace(Regex("\\s*[•·|]\\s*Letterboxd\\s*$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s*-\\s*Letterboxd\\s*$", RegexOption.IGNORE_CASE), "")
            .trim()
        // If og:title is missing or held only the Letterboxd suffix, the page URL is used as the
        // title.
        val title = stripped.ifBlank { letterboxdUrl }

        // The description comes from a non-blank og:description first, then from meta
        // name=description, and finally from a fixed placeholder.
        val description = (
            pickMeta(html, property = "og:description")?.ifBlank { null }
                ?: pickMeta(html, name = "description").orEmpty()
            ).trim().ifBlank { "No description available." }

        return LetterboxdInfo(letterboxdUrl = letterboxdUrl, title = title, description = description, posterUrl = posterUrl)
    }

    private fun pickMeta(html: String, property: String? = null, name: String? = null): String? {
        // The key is inserted into the patterns unescaped; every caller passes a fixed literal.
        val attr = if (property != null) "property" else "name"
        val value = property ?: name
        // Two patterns cover both attribute orders, key before content and content before key. The
        // first pattern is tried first.
        val patterns = listOf(
            Regex("""<meta[^>]+$attr=["']$value["'][^>]+content=["']([^"']*)["']""", RegexOption.IGNORE_CASE),
            Regex("""<meta[^>]+content=["']([^"']*)["'][^>]+$attr=["']$value["']""", RegexOption.IGNORE_CASE),
        )
        patterns.forEach { p ->
            p.find(html)?.let { return decodeEntities(it.groupValues[1].trim()) }
        }
        return null
    }

    private fun decodeEntities(s: String): String {
        return s
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace(Regex("&#(\\d+);")) { String(Character.toChars(it.groupValues[1].toInt())) }
            .replace(Regex("&#x([0-9a-f]+);", RegexOption.IGNORE_CASE)) { String(Character.toChars(it.groupValues[1].toInt(16))) }
    }
}
