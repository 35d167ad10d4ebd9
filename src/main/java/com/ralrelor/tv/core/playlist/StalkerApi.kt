package com.ralrelor.tv.core.playlist

import android.util.Log
import com.ralrelor.tv.core.xtream.LiveCategoryDto
import com.ralrelor.tv.core.xtream.LiveStreamDto
import com.ralrelor.tv.core.xtream.SeriesEpisodeDto
import com.ralrelor.tv.core.xtream.SeriesItemDto
import com.ralrelor.tv.core.xtream.VodCategoryDto
import com.ralrelor.tv.core.xtream.VodStreamDto
import com.ralrelor.tv.core.xtream.XtreamApi
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Minimal client for the **Stalker portal** protocol (MAG). A Stalker portal is
 * identified by its portal URL and a **MAC address** (no username/password); the
 * client talks JSON to the portal endpoint, authenticates with a token from a
 * `handshake`, and reads the live and VOD catalogues.
 */
class StalkerApi(
    private val client: OkHttpClient = XtreamApi.defaultClient(),
    private val userAgent: String = DEFAULT_USER_AGENT,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Verifies the portal handshake is reachable and accepts the MAC. */
    fun test(portalUrl: String, mac: String): PortalTestResult {
        if (portalUrl.isBlank()) return PortalTestResult(null, false, "Portal URL is empty.")
        if (mac.isBlank()) return PortalTestResult(null, false, "MAC address is empty.")
        var last = "No Stalker API endpoint responded."
        var code: Int? = null
        for (api in apiCandidates(portalUrl)) {
            try {
                val (status, body) = rawGet(api, "type=stb&action=handshake&token=&JsHttpRequest=1-xml", mac, token = null)
                code = status
                if (status in 200..299) {
                    val tok = runCatching { parseJs(body).jsonObject["token"]?.jsonPrimitive?.content }.getOrNull()
                    return if (tok.isNullOrBlank()) PortalTestResult(status, false, "HTTP $status but portal returned no token (check MAC).")
                    else PortalTestResult(status, true, "Stalker portal OK (HTTP $status, token received).")
                }
                last = "Portal returned HTTP $status."
            } catch (e: Exception) {
                last = "Could not reach portal — ${e.message ?: e.javaClass.simpleName}"
            }
        }
        return PortalTestResult(code, false, last)
    }

    /**
     * Fetches the whole **live** catalogue: genres (categories) and all
     * channels (`get_all_channels`).
     *
     * Endpoints targeted by the action:
     *  - `get_genres`      → categories (id + title)
     *  - `get_all_channels` → every channel with its Stalker `cmd`, logo
     *   (`logo` resolved against the portal host), category id and
     *   channel number.
     */
    fun fetchCatalogue(portalUrl: String, mac: String): ParsedPlaylist {
        val s = openSession(portalUrl, mac)

        val categories = buildList {
            (s.get("type=itv&action=get_genres&JsHttpRequest=1-xml") as? JsonArray)
                ?.forEachIndexed { i, el ->
                    val o = el.jsonObject
                    val id = str(o, "")?.toLongOrNull() ?: return@forEachIndexed
                    add(LiveCategoryDto(categoryId = id, name = str(o, "title") ?: "Category $id", sortOrder = i))
                }
        }

        val all = s.get("type=itv&action=get_all_channels&JsHttpRequest=1-xml")
        val channelArray: JsonArray = when (all) {
            is JsonArray -> all
            is JsonObject -> all["data"]?.jsonArray ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        val channels = channelArray.mapIndexedNotNull { fallback, el ->
            val o = el.jsonObject
            val id = str(o, "")?.toLongOrNull() ?: return@mapIndexedNotNull null
            LiveStreamDto(
                id,
                str(o, "name") ?: "Channel $id",
                str(o, "logo")?.takeIf { it.isNotBlank() }?.let { absolutiseLogo(portalUrl, it) },
                str(o, "tv_genre_id")?.toLongOrNull(),
                str(o, "").takeIf { !it.isNullOrBlank() },
                null,
                str(o, "cmd"), // the Stalker command, resolved at play time
                0,
                null,
                el.toString(),
                str(o, "number")?.toIntOrNull() ?: fallback,
            )
        }
        return ParsedPlaylist(categories, channels)
    }

    /**
     * Resolves a channel's Stalker [cmd] to a playable HTTP URL via
     * `create_link`. Throws on failure.
     *
     * [channelId] is the channel's numeric id. When the returned link carries an
     * empty `stream=` parameter, the id is filled in (see [repairStreamUrl]).
     */
    fun resolveStreamUrl(portalUrl: String, mac: String, cmd: String, channelId: Long? = null): String {
        require(cmd.isNotBlank()) { "Channel has no Stalker command to resolve." }
        Log.d(TAG, "live: resolving channel ${channelId ?: "?"} via create_link; cmd=$cmd")
        val s = openSession(portalUrl, mac)
        val resp = s.get("type=itv&action=create_link&cmd=${urlEncode(cmd)}&JsHttpRequest=1-xml")
        val rawCmd = (resp as? JsonObject)?.get("cmd")?.jsonPrimitive?.content
            ?: run {
                Log.e(TAG, "live: portal returned no stream link from create_link")
                throw IllegalStateException("Portal did not return a stream link.")
            }
        Log.d(TAG, "live: portal cmd=$rawCmd")
        // Strip a leading "ffmpeg " and any wrapper, keeping just the http URL.
        val cleaned = cleanCmd(rawCmd)
        val url = repairStreamUrl(cleaned, channelId)
        if (url != cleaned) Log.w(TAG, "live: portal left stream= blank — filled with channel id $channelId")
        Log.d(TAG, "live: play URL=$url")
        return url
    }

    /**
     * Fetches the full **VOD** catalogue: movie categories plus the titles from
     * `get_ordered_list`, split into movies ([VodStreamDto]) and series
     * ([SeriesItemDto]) by the `is_series` flag.
     *
     * Endpoints targeted by the action:
     *  - `get_categories` (type=vod) → categories.
     *  - `get_ordered_list` (type=vod) — every title across every category
     *   (`category=*`), fetched page by page. Each entry carries the title
     *   (`name`, or `o_name` as a fallback), poster (`screenshot_uri`,
     *   absolutised against the portal host), category, the playback `cmd`
     *   (resolved via create_link at play time) and the series flag.
     *   If the wildcard yields nothing, each category is listed in turn.
     */
    fun fetchVod(portalUrl: String, mac: String): ParsedVodCatalogue {
        require(portalUrl.isNotBlank()) { "Portal URL is empty." }
        require(mac.isNotBlank()) { "MAC address is empty." }
        val s = openSession(portalUrl, mac)

        val categories = buildList {
            (s.get("type=vod&action=get_categories&JsHttpRequest=1-xml") as? JsonArray)
                ?.forEachIndexed { i, el ->
                    val o = el.jsonObject
                    val id = str(o, "")?.toLongOrNull() ?: return@forEachIndexed
                    add(VodCategoryDto(categoryId = id, name = str(o, "title") ?: "Category $id", sortOrder = i))
                }
        }

        // Fast path: one listing for the whole library across all categories.
        var items = collectVodItems(s, "*")
        // Portals that reject the wildcard category fall back to each category
        // id, up to the safety cap.
        if (items.isEmpty() && categories.isNotEmpty()) {
            val collected = ArrayList<JsonObject>()
            for (c in categories) {
                collected += collectVodItems(s, c.categoryId.toString())
                if (collected.size >= VOD_ITEM_CAP) break
            }
            items = collected
        }

        val movies = ArrayList<VodStreamDto>()
        val series = ArrayList<SeriesItemDto>()
        items.forEachIndexed { i, o ->
            val id = str(o, "")?.toLongOrNull() ?: return@forEachIndexed
            val name = str(o, "name") ?: str(o, "o_name") ?: "Title $id"
            val poster = str(o, "screenshot_uri")?.takeIf { it.isNotBlank() }?.let { absolutiseLogo(portalUrl, it) }
            val categoryId = str(o, "category_id")?.toLongOrNull()
            val isSeries = str(o, "is_series").let { "1" == it || it.equals("true", ignoreCase = true) }
            if (isSeries) {
                series += SeriesItemDto(
                    seriesId = id,
                    name = name,
                    cover = poster,
                    categoryId = categoryId,
                    plot = str(o, "description"),
                    rawJson = o.toString(),
                    sortOrder = i,
                )
            } else {
                movies += VodStreamDto(
                    streamId = id,
                    name = name,
                    icon = poster,
                    categoryId = categoryId,
                    containerExtension = null,
                    directSource = str(o, "cmd"), // the Stalker command, resolved at play time
                    rawJson = o.toString(),
                    sortOrder = i,
                )
            }
        }
        Log.d(TAG, "vod: fetched ${movies.size} movies, ${series.size} series, ${categories.size} categories")
        return ParsedVodCatalogue(categories, movies, series)
    }

    /**
     * Resolves a movie's Stalker [cmd] to a playable HTTP URL via `create_link`.
     * For series episodes pass [seriesNum] (`&series=<n>`). Throws on failure.
     */
    fun resolveVodUrl(portalUrl: String, mac: String, cmd: String, seriesNum: Int? = null): String {
        require(cmd.isNotBlank()) { "This item has no Stalker command to resolve." }
        Log.d(TAG, "vod: resolving ${seriesNum?.let { "series episode $it" } ?: "movie"}; cmd=$cmd")
        val s = openSession(portalUrl, mac)
        val series = seriesNum?.let { "&series=$it" } ?: ""
        val resp = s.get("type=vod&action=create_link&cmd=${urlEncode(cmd)}$series&JsHttpRequest=1-xml")
        val rawCmd = (resp as? JsonObject)?.get("cmd")?.jsonPrimitive?.content
            ?: run {
                Log.e(TAG, "vod: portal returned no stream link from create_link")
                throw IllegalStateException("Portal did not return a stream link.")
            }
        Log.d(TAG, "vod: portal cmd=$rawCmd")
        val cleaned = cleanCmd(rawCmd)
        Log.d(TAG, "vod: play URL=$cleaned")
        return cleaned
    }

    /**
     * Collects every `get_ordered_list` entry for [category] across all pages.
     * An empty page ends the loop; the portal's `total_items` (when present)
     * makes the stop exact. [VOD_MAX_PAGES] and [VOD_ITEM_CAP] bound a runaway
     * portal.
     */
    private fun collectVodItems(s: StalkerSession, category: String): List<JsonObject> {
        val items = ArrayList<JsonObject>()
        var page = 1
        var total = Int.MAX_VALUE
        while (items.size < total && page <= VOD_MAX_PAGES) {
            val resp = s.get(
                "type=vod&action=get_ordered_list&category=${urlEncode(category)}" +
                    "&sortby=added&p=$page&JsHttpRequest=1-xml",
            )
            val data = if ((resp as? JsonObject)?.get("data") is JsonArray) {
                resp.jsonObject["data"]!!.jsonArray
            } else {
                resp as? JsonArray ?: JsonArray(emptyList())
            }
            val pageItems = data.mapNotNull { it as? JsonObject }
            if (pageItems.isEmpty()) break
            items += pageItems
            total = (resp as? JsonObject)?.get("total_items")?.jsonPrimitive?.content?.toIntOrNull()
                ?: pageItems.size // unknown total: stop after this page
            page++
            if (items.size >= VOD_ITEM_CAP) break
        }
        return items
    }

    /**
     * Stalker session: every request carries the auth token as the
     * `Authorization` header.
     */
    private inner class StalkerSession(val api: String, val mac: String, val token: String) {
        fun get(query: String): JsonElement {
            val (code, body) = rawGet(api, query, mac, token)
            if (code !in 200..299) throw IllegalStateException("Stalker portal returned HTTP $code.")
            return parseJs(body)
        }
    }

    private fun openSession(portalUrl: String, mac: String): StalkerSession {
        var lastError = "Stalker handshake failed."
        for (api in apiCandidates(portalUrl)) {
            try {
                val (code, body) = rawGet(api, "type=stb&action=handshake&token=&JsHttpRequest=1-xml", mac, token = null)
                if (code !in 200..299) { lastError = "Portal returned HTTP $code during handshake."; continue }
                val token = parseJs(body).jsonObject["token"]?.jsonPrimitive?.content
                if (token.isNullOrBlank()) { lastError = "Portal returned no token (check the MAC address)."; continue }
                // Optional: identify ourselves to the portal.
                runCatching { rawGet(api, "type=stb&action=get_profile&JsHttpRequest=1-xml", mac, token) }
                return StalkerSession(api, mac, token)
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
            }
        }
        throw IllegalStateException(lastError)
    }

    /** Performs one GET; returns (HTTP status, body) even on non-2xx. */
    private fun rawGet(api: String, query: String, mac: String, token: String?): Pair<Int, String> {
        val url = "$api?$query"
        val cookie = "mac=${urlEncode(mac)}; stb_lang=en; timezone=Europe/London"
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Cookie", cookie)
            .header("X-User-Agent", "")
            .header("Referer", refererFor(api))
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return client.newCall(builder.get().build()).execute().use { response ->
            response.code to (response.body?.string() ?: "")
        }
    }

    /** Unwraps Stalker's response envelope. */
    private fun parseJs(body: String): JsonElement =
        json.parseToJsonElement(body).jsonObject[""] ?: throw IllegalStateException("Malformed Stalker response (no 'js' field).")

    private fun str(o: JsonObject, key: String): String? = o[key]?.jsonPrimitive?.contentOrNull

    private fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8.name())

    companion object {
        const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 250 Safari/533.3"

        private const val TAG = "StalkerApi"

        /** Safety cap on collected VOD entries. */
        private const val VOD_ITEM_CAP = 8000

        /** Page safety net for the VOD listing. */
        private const val VOD_MAX_PAGES = 800

        private val episodeJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * Builds the episode list from a stored series payload: each entry of
         * `series` is an episode number played through the stored `cmd`.
         * Unparseable → empty list.
         */
        fun seriesEpisodesFromRaw(rawJson: String?): List<SeriesEpisodeDto> {
            if (rawJson.isNullOrBlank()) return emptyList()
            val o = runCatching { episodeJson.parseToJsonElement(rawJson).jsonObject }.getOrNull()
                ?: return emptyList()
            val cmd = o["cmd"]?.jsonPrimitive?.content
            val episodes = (o["series"] as? JsonArray)?.mapNotNull { el ->
                runCatching { el.jsonPrimitive.content.toIntOrNull() }.getOrNull()
            }.orEmpty()
            // No episode numbers: a single "Episode 1" on the stored cmd.
            if (episodes.isEmpty()) {
                return if (cmd.isNullOrBlank()) emptyList()
                else listOf(SeriesEpisodeDto(1L, 1, 1, "Episode 1", null, cmd))
            }
            return episodes.map { ep ->
                SeriesEpisodeDto(ep.toLong(), 1, ep, "Episode $ep", null, cmd)
            }
        }

        private fun refererFor(api: String): String {
            val scheme = api.substringBefore("://")
            return scheme + "://" + api.removePrefix("$scheme://").substringBefore('/') + ""
        }

        /** Candidate endpoints for a portal: as-typed, then the common layouts. */
        fun apiCandidates(portalUrl: String): List<String> {
            var s = portalUrl.trim()
            if (!s.startsWith("http://", ignoreCase = true) && !s.startsWith("https://", ignoreCase = true)) {
                s = "http://$s"
            }
            val asTyped = if (s.contains("portal.php") || s.endsWith("")) {
                listOf(s.trimEnd(*charArrayOf()))
            } else {
                emptyList()
            }
            val scheme = s.substringBefore("://")
            val origin = scheme + "://" + s.removePrefix("$scheme://").substringBefore('/')
            return (asTyped + listOf(
                "$origin/portal.php",
                "$origin/stalker_portal/server/load.php",
                "$origin/c/portal.php",
            )).distinct()
        }

        /**
         * Fills an empty `stream=` parameter of a `create_link` URL with
         * [channelId]. A non-empty existing value, or no channel id, leaves the
         * URL untouched.
         */
        fun repairStreamUrl(url: String, channelId: Long?): String {
            val id = channelId ?: return url
            return url.replace(Regex("([?&]stream=)(?=&|$)"), "\$1$id")
        }

        /** Strip a leading "ffmpeg " and any wrapper, keeping just the http URL. */
        fun cleanCmd(cmd: String): String {
            var c = cmd.trim()
            if (c.startsWith("ffmpeg ", ignoreCase = true)) c = c.substring(7).trim()
            val i = c.indexOf("http")
            if (i > 0) c = c.substring(i)
            return c.trim()
        }

        private fun absolutiseLogo(portalUrl: String, logo: String): String {
            if (logo.startsWith("http", ignoreCase = true)) return logo
            var s = portalUrl.trim()
            if (!s.startsWith("http://", ignoreCase = true) && !s.startsWith("https://", ignoreCase = true)) {
                s = "http://$s"
            }
            val scheme = s.substringBefore("://")
            return scheme + "://" + s.removePrefix("$scheme://").substringBefore('/') + "/" + logo.trimStart(*charArrayOf())
        }
    }
}
