/*
 * Both network methods use one request builder. test only peeks at the head of the body, while
 * fetchAndParse downloads the whole text and hands it to parse. parse is a pure function that
 * walks the lines once, gathering directive lines into per-entry state and emitting one stream at
 * each URL line. Categories get ids in first-seen order, and streams point to them by id.
 * streamHeadersFromRaw reads back the headers that parse stores in each raw JSON, so both must
 * keep the "headers" key.
 */
package com.ralrelor.tv.core.playlist

import com.ralrelor.tv.core.xtream.LiveCategoryDto
import com.ralrelor.tv.core.xtream.LiveStreamDto
import com.ralrelor.tv.core.xtream.XtreamApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain M3U / extended M3U playlists: downloads the playlist and turns it into Xtream-shaped live
 * categories (one per `group-title`) and streams. The stream's media URL is stored as its direct
 * source, `tvg-id` as its EPG id and `tvg-logo` as its icon; the entry's attributes and its
 * `#EXTVLCOPT` HTTP headers are kept in the raw JSON.
 */
class M3uApi(
    private val client: OkHttpClient = XtreamApi.defaultClient(),
    private val userAgent: String = DEFAULT_USER_AGENT,
) {
    /** Reads only the start of the body, enough to see the `#EXTM3U` header. */
    fun test(url: String): PortalTestResult {
        // Rejected before any request; the null code marks that no HTTP reply exists.
        if (url.isBlank()) return PortalTestResult(null, false, "Playlist URL is empty.")
        return try {
            client.newCall(request(url)).execute().use { resp ->
                val head = resp.peekBody(PEEK_BYTES).string().trimStart('\uFEFF', ' ', '\r', '\n', '\t')
                when {
                    // Status is checked first, so an error page that happens to start with #EXTM3U
                    // still fails.
                    !resp.isSuccessful -> PortalTestResult(resp.code, false, "Playlist returned HTTP ${resp.code}.")
                    head.startsWith("#EXTM3U", ignoreCase = true) ->
                        PortalTestResult(resp.code, true, "Playlist OK (HTTP ${resp.code}).")
                    else -> PortalTestResult(resp.code, false, "HTTP ${resp.code} but the response is not an M3U playlist.")
                }
            }
        } catch (e: Exception) {
            // Network and URL errors land here; the class name stands in when the exception has no
            // message.
            PortalTestResult(null, false, "Could not reach playlist \u2014 ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Blocking; throws on an HTTP or network failure. */
    fun fetchAndParse(url: String): ParsedPlaylist {
        val text = client.newCall(request(url)).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Playlist returned HTTP ${resp.code}.")
            // A missing body becomes empty text, which parses to a playlist with no categories and
            // no streams.
            resp.body?.string().orEmpty()
        }
        return parse(text)
    }

    /**
     * The URL is trimmed, and a blank user agent falls back to the default.
     */
    private fun request(url: String): Request =
        Request.Builder().url(url.trim()).header("User-Agent", userAgent.ifBlank { DEFAULT_USER_AGENT }).get().build()

    companion object {
        const val DEFAULT_USER_AGENT = "RalreLorTV-Android/0.1"
        private const val PEEK_BYTES = 8L * 1024L
        // Matches key="value" pairs; a value cannot contain a double quote.
        private val ATTR = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(text: String): ParsedPlaylist {
            val groups = LinkedHashMap<String, Long>()
            val streams = ArrayList<LiveStreamDto>()
            // attrs, name, group and headers hold what the directive lines since the last URL have
            // said; the next URL line consumes them.
            var attrs = LinkedHashMap<String, String>()
            var name: String? = null
            var group: String? = null
            var headers = LinkedHashMap<String, String>()
            for (raw in text.lineSequence()) {
                val line = raw.trim().removePrefix("\uFEFF")
                when {
                    line.isEmpty() || line.startsWith("#EXTM3U", ignoreCase = true) -> Unit
                    line.startsWith("#EXTINF:", ignoreCase = true) -> {
                        val body = line.substring("#EXTINF:".length)
                        // Keys are lowercased, so TVG-ID and tvg-id both land under tvg-id. A
                        // repeated key keeps its last value.
                        attrs = ATTR.findAll(body).associateTo(LinkedHashMap()) { it.groupValues[1].lowercase() to it.groupValues[2] }
                        // Attributes are removed before splitting at the first comma, so a comma
                        // inside a quoted value cannot cut the title. For example, -1
                        // tvg-id="x.uk" group-title="A, B",BBC One yields the name "BBC One".
                        name = ATTR.replace(body, "").substringAfter(',', "").trim().ifBlank { null }
                        // This replaces any group set by an earlier #EXTGRP, with null when there
                        // is no group-title.
                        group = attrs["group-title"]
                    }
                    line.startsWith("#EXTGRP:", ignoreCase = true) ->
                        if (group.isNullOrBlank()) group = line.substringAfter(':').trim()
                    line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                        // The key is lowercased and the value is everything after the first '=',
                        // so http-referrer=a=b keeps "a=b". Options other than user agent and
                        // referrer are dropped.
                        val (key, value) = line.substringAfter(':').split('=', limit = 2).let { it[0].trim().lowercase() to it.getOrElse(1) { "" }.trim() }
                        when (key) {
                            "http-user-agent" -> headers["User-Agent"] = value
                            "http-referrer", "http-referer" -> headers["Referer"] = value
                        }
                    }
                    // Any other # line is ignored.
                    line.startsWith("#") -> Unit
                    else -> {
                        val index = streams.size
                        val groupName = group?.trim()?.takeIf { it.isNotEmpty() }
                        // A new group takes the next id: groups News, Sports, News get ids 1, 2,
                        // 1. A stream without a group has a null category.
                        val categoryId = groupName?.let { groups.getOrPut(it) { groups.size + 1L } }
                        // The title comes from the #EXTINF name, then tvg-name, then a numbered
                        // label, e.g. "Channel 3" for the third URL.
                        val title = name ?: attrs["tvg-name"]?.takeIf { it.isNotBlank() } ?: "Channel ${index + 1}"
                        val raw = JsonObject(
                            buildMap {
                                put("name", JsonPrimitive(title))
                                put("url", JsonPrimitive(line))
                                // Attributes go in after name and url, so an attribute literally
                                // called name or url replaces those entries.
                                attrs.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
                                if (headers.isNotEmpty()) put("headers", JsonObject(headers.mapValues { JsonPrimitive(it.value) }))
                            },
                        )
                        // streamId counts from 1 and sortOrder from 0, both in file order.
                        streams += LiveStreamDto(
                            streamId = index + 1L,
                            name = title,
                            icon = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                            categoryId = categoryId,
                            epgChannelId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                            containerExtension = null,
                            directSource = line,
                            tvArchive = 0,
                            tvArchiveDuration = null,
                            rawJson = raw.toString(),
                            sortOrder = index,
                        )
                        // Per-entry state is reset so that one entry's attributes, group or
                        // headers never carry over to the next URL.
                        attrs = LinkedHashMap()
                        name = null
                        group = null
                        headers = LinkedHashMap()
                    }
                }
            }
            // Category sort order follows first appearance, so for each category it equals its id
            // minus one.
            val categories = groups.entries.mapIndexed { i, (groupName, id) -> LiveCategoryDto(id, groupName, i) }
            return ParsedPlaylist(categories, streams)
        }

        /** The per-channel HTTP headers (User-Agent, Referer) stored by [parse]; empty when none. */
        fun streamHeadersFromRaw(rawJson: String): Map<String, String> {
            // Invalid JSON, a missing headers key or a non-object value all give an empty map.
            val headers = runCatching { json.parseToJsonElement(rawJson).jsonObject["headers"]?.jsonObject }.getOrNull()
                ?: return emptyMap()
            // Non-primitive or blank header values are skipped.
            return headers.mapNotNull { (k, v) ->
                runCatching { v.jsonPrimitive.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }?.let { k to it }
            }.toMap()
        }
    }
}
