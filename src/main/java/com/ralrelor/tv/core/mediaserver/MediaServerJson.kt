/*
 * Turns Jellyfin and Plex JSON responses into the app's models (sessions, libraries, catalog
 * items, server connections and playback URLs) and builds authenticated stream and artwork URLs.
 * Every parser starts with parse and then walks the tree through the nullable
 * obj/arr/text/int/double/bool helpers, so a missing or mistyped field becomes an empty string or
 * null instead of an exception. Apart from parse rejecting malformed JSON, the only deliberate
 * errors come from parseJellyfinAuth and parsePlexPin when their required fields are empty. Server
 * URLs pass through MediaServerSettings.normalizeServerUrl before paths are appended, and each
 * query value, tokens included, is form-encoded by url.
 */
package com.ralrelor.tv.core.mediaserver

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * JSON parsing and URL building for the media-server APIs. Fields are read
 * defensively and fall back to defaults rather than failing on a single odd value.
 */
object MediaServerJson {
    /**
     * Holds trimmed values from a Jellyfin auth response; when built by parseJellyfinAuth,
     * accessToken and userId are non-empty, while username and serverId may be empty strings.
     */
    data class JellyfinSession(
        val accessToken: String,
        val userId: String,
        val username: String,
        val serverId: String,
    )

    private val json = Json {
        ignoreUnknownKeys = true
        /**
         * Lenient mode lets parseToJsonElement accept relaxed syntax such as unquoted string
         * values.
         */
        isLenient = true
    }

    /**
     * Malformed JSON throws a SerializationException here, and no function in this object catches
     * it, so it escapes from every parse function.
     */
    fun parse(body: String): JsonElement = json.parseToJsonElement(body)

    private fun JsonElement?.obj(): JsonObject? = this as? JsonObject
    private fun JsonElement?.arr(): JsonArray? = this as? JsonArray
    /**
     * Numbers and booleans come back as their literal text, so 42 becomes "42"; JSON null,
     * objects, arrays and a missing element all become "".
     */
    private fun JsonElement?.text(): String {
        val p = this as? JsonPrimitive ?: return ""
        return p.contentOrNull ?: p.intOrNull?.toString().orEmpty()
    }
    /**
     * Accepts both 7 and "7"; a fractional or non-numeric value such as "7.5" yields null.
     */
    private fun JsonElement?.int(): Int? {
        val p = this as? JsonPrimitive ?: return null
        return p.intOrNull ?: p.contentOrNull?.toIntOrNull()
    }
    /**
     * Null for anything other than a true/false value, which is why callers compare with == true
     * or == false so that an unknown flag counts as neither.
     */
    private fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
    /**
     * Reads the primitive's text, so both 8.1 and "8.1" give 8.1.
     */
    private fun JsonElement?.double(): Double? {
        val p = this as? JsonPrimitive ?: return null
        return p.contentOrNull?.toDoubleOrNull() ?: p.intOrNull?.toDouble()
    }

    // --- Jellyfin ---

    fun parseJellyfinAuth(body: String): JellyfinSession {
        val root = parse(body).obj()
        val user = root?.get("User").obj()
        val token = root?.get("AccessToken").text().trim()
        val userId = user?.get("Id").text().trim()
        // error throws IllegalStateException, which reaches the caller unchanged.
        if (token.isEmpty() || userId.isEmpty()) error("The server did not return a session.")
        return JellyfinSession(
            accessToken = token,
            userId = userId,
            username = user?.get("Name").text().trim(),
            serverId = root?.get("ServerId").text().trim(),
        )
    }

    fun parseLibraries(body: String): List<MediaServerLibrary> {
        val root = parse(body).obj()
        // Items wins whenever the key exists, so an Items value that is not an array gives an
        // empty list without consulting MediaFolders.
        val entries = (root?.get("Items") ?: root?.get("MediaFolders")).arr().orEmpty()
        val seen = LinkedHashSet<String>()
        val out = ArrayList<MediaServerLibrary>()
        for (entry in entries) {
            val o = entry.obj() ?: continue
            // The elvis fallback depends on key presence: an Id present as JSON null is not Kotlin
            // null, so ItemId is skipped and the id becomes "".
            val id = (o["Id"] ?: o["ItemId"]).text().trim()
            // Drops blank ids and repeats; the first occurrence is kept and server order is
            // preserved.
            if (id.isEmpty() || !seen.add(id)) continue
            val kind = MediaServerSettings.libraryKind(o["CollectionType"].text())
            out.add(
                MediaServerLibrary(
                    id = id,
                    name = o["Name"].text().trim().ifBlank { "Library" },
                    kind = kind,
                    enabled = kind != "other",
                ),
            )
        }
        return out
    }

    fun parseJellyfinItems(body: String, serverUrl: String, token: String): List<MediaCatalogItem> {
        val root = parse(body).obj()
        val entries = root?.get("Items").arr().orEmpty()
        val out = ArrayList<MediaCatalogItem>()
        for (entry in entries) {
            val o = entry.obj() ?: continue
            val id = o["Id"].text().trim()
            // Type is matched case-insensitively, and entries of any other type (folders, seasons
            // and so on) are skipped before the id check.
            val kind = when (o["Type"].text().lowercase()) {
                "episode" -> "episode"
                "series" -> "series"
                "movie" -> "movie"
                else -> continue
            }
            if (id.isEmpty()) continue
            // Only the first media source is consulted; its container is lowercased, and a blank
            // value becomes null.
            val source = o["MediaSources"].arr()?.firstOrNull().obj()
            // Only the presence of a Primary key is checked, so even a JSON null tag produces a
            // poster URL.
            val hasPrimary = o["ImageTags"].obj()?.get("Primary") != null
            out.add(
                MediaCatalogItem(
                    remoteId = id,
                    name = o["Name"].text().trim().ifBlank { "Untitled" },
                    overview = o["Overview"].text(),
                    year = o["ProductionYear"].int(),
                    posterUrl = if (hasPrimary) jellyfinArtwork(serverUrl, id, token) else null,
                    kind = kind,
                    parentRemoteId = (o["SeriesId"] ?: o["ParentId"]).text(),
                    container = source?.get("Container").text().lowercase().ifBlank { null },
                    seasonNumber = o["ParentIndexNumber"].int(),
                    episodeNumber = o["IndexNumber"].int(),
                    rating = o["CommunityRating"].double(),
                ),
            )
        }
        return out
    }

    fun parseJellyfinPlayback(body: String, serverUrl: String, token: String, itemId: String): MediaPlayback {
        val root = parse(body).obj()
        val source = root?.get("MediaSources").arr()?.firstOrNull().obj()
        // Without a source id the item id is reused as MediaSourceId.
        val sourceId = source?.get("Id").text().trim().ifBlank { itemId }
        val base = MediaServerSettings.normalizeServerUrl(serverUrl)

        val directPlay = source?.get("SupportsDirectPlay").bool()
        val directStream = source?.get("SupportsDirectStream").bool()
        // The static stream URL is withheld only when both flags are explicitly false; missing
        // flags or a missing source still produce a direct URL.
        val direct = if (directPlay == false && directStream == false) null else {
            "$base/Videos/${url(itemId)}/stream?static=true&MediaSourceId=${url(sourceId)}&api_key=${url(token)}"
        }

        // A relative path such as "Videos/abc/master.m3u8?x=1" becomes
        // "$base/Videos/abc/master.m3u8?x=1&api_key=…"; a value starting with http is kept as is,
        // and an empty value falls back to a built master.m3u8 HLS URL.
        var transcode = source?.get("TranscodingUrl").text().trim()
        val transcodeUrl = if (transcode.isEmpty()) {
            "$base/Videos/${url(itemId)}/master.m3u8?MediaSourceId=${url(sourceId)}&api_key=${url(token)}"
        } else {
            if (!transcode.startsWith("http")) {
                if (!transcode.startsWith("/")) transcode = "/$transcode"
                transcode = "$base$transcode"
            }
            "$transcode${if (transcode.contains("?")) "&" else "?"}api_key=${url(token)}"
        }

        // The token travels both in the URL query and as the X-Emby-Token header.
        return MediaPlayback(directUrl = direct, transcodeUrl = transcodeUrl, headers = mapOf("X-Emby-Token" to token))
    }

    // --- Plex ---

    fun parsePlexPin(body: String): Pair<String, String> {
        val root = parse(body).obj()
        val id = root?.get("id").text().trim()
        val code = root?.get("code").text().trim()
        // Returns (id, code); either field being blank after trimming is treated as a failed pin
        // request.
        if (id.isEmpty() || code.isEmpty()) error("Plex did not return a link code.")
        return id to code
    }

    fun parsePlexAuthToken(body: String): String? {
        val root = parse(body).obj()
        // Null when authToken is absent, JSON null or blank.
        return root?.get("authToken").text().trim().takeIf { it.isNotBlank() }
    }

    /** User body -> (uuid, username). */
    fun parsePlexUser(body: String): Pair<String, String> {
        val root = parse(body).obj()
        // uuid is preferred over id, and the name falls back from username to title to email; as
        // with any elvis on a JsonElement, the fallback happens only when a key is absent, not
        // when it is JSON null, so either result may be "".
        val id = (root?.get("uuid") ?: root?.get("id")).text().trim()
        val name = (root?.get("username") ?: root?.get("title") ?: root?.get("email")).text().trim()
        return id to name
    }

    fun parsePlexResources(body: String, accountToken: String, accountKey: String, deviceId: String): List<MediaServerConnection> {
        // The resources body must be a top-level array; anything else yields no connections.
        val resources = parse(body).arr() ?: return emptyList()
        val out = ArrayList<MediaServerConnection>()
        for (entry in resources) {
            val o = entry.obj() ?: continue
            val provides = o["provides"].text().lowercase()
            val product = o["product"].text().lowercase()
            // Keeps a resource if provides mentions server or product names Plex Media Server,
            // both compared in lowercase.
            if (!provides.contains("server") && !product.contains("plex media server")) continue
            val clientId = o["clientIdentifier"].text().trim()
            val serverUrl = bestPlexUri(o["connections"].arr())
            // A per-resource token is preferred, and the account token is used otherwise.
            val token = o["accessToken"].text().trim().ifBlank { accountToken }
            // Resources lacking an identifier, a usable URI or any token are dropped, so the list
            // may be shorter than the input.
            if (clientId.isEmpty() || serverUrl.isEmpty() || token.isEmpty()) continue
            out.add(
                MediaServerConnection(
                    id = "plex-$clientId",
                    provider = "plex",
                    name = o["name"].text().trim().ifBlank { "Plex" },
                    serverUrl = serverUrl,
                    accessToken = token,
                    userId = accountKey,
                    deviceId = deviceId,
                    remoteServerId = clientId,
                    accountKey = accountKey,
                    authMode = "plex",
                ),
            )
        }
        return out
    }

    /** Prefer a direct (non-relay) connection; otherwise any usable uri. */
    private fun bestPlexUri(connections: JsonArray?): String {
        // Entries whose normalized uri is empty are discarded; a missing relay flag counts as not
        // relayed.
        val usable = (connections ?: emptyList()).mapNotNull { entry ->
            val o = entry as? JsonObject ?: return@mapNotNull null
            val uri = MediaServerSettings.normalizeServerUrl(o["uri"].text())
            if (uri.isEmpty()) null else Triple(uri, o["relay"].bool() == true, o["local"].bool() == true)
        }
        // With [relay A, direct B] this returns B; with only relays it returns the first relay;
        // with none it returns "".
        return usable.firstOrNull { !it.second }?.first ?: usable.firstOrNull()?.first.orEmpty()
    }

    fun parsePlexSections(body: String): List<MediaServerLibrary> {
        // Unlike parseLibraries, sections are not de-duplicated, so a repeated key yields repeated
        // libraries.
        val directories = parse(body).obj()?.get("MediaContainer").obj()?.get("Directory").arr().orEmpty()
        val out = ArrayList<MediaServerLibrary>()
        for (d in directories) {
            val o = d.obj() ?: continue
            val key = o["key"].text().trim()
            if (key.isEmpty()) continue
            val kind = MediaServerSettings.libraryKind(o["type"].text())
            out.add(
                MediaServerLibrary(
                    id = key,
                    name = o["title"].text().trim().ifBlank { "Library" },
                    kind = kind,
                    enabled = kind != "other",
                ),
            )
        }
        return out
    }

    fun parsePlexItems(body: String, serverUrl: String, token: String): List<MediaCatalogItem> {
        val metadata = parse(body).obj()?.get("MediaContainer").obj()?.get("Metadata").arr().orEmpty()
        val out = ArrayList<MediaCatalogItem>()
        for (entry in metadata) {
            val o = entry.obj() ?: continue
            val id = o["ratingKey"].text().trim()
            // Plex "show" maps to the shared "series" kind.
            val kind = when (o["type"].text().lowercase()) {
                "episode" -> "episode"
                "show" -> "series"
                "movie" -> "movie"
                else -> continue
            }
            if (id.isEmpty()) continue
            val media = o["Media"].arr()?.firstOrNull().obj()
            // Parent id prefers grandparentRatingKey (the show) over parentRatingKey, rating
            // prefers audienceRating over rating, and posterUrl is null when thumb is blank.
            out.add(
                MediaCatalogItem(
                    remoteId = id,
                    name = o["title"].text().trim().ifBlank { "Untitled" },
                    overview = o["summary"].text(),
                    year = o["year"].int(),
                    posterUrl = plexArtwork(serverUrl, o["thumb"].text(), token),
                    kind = kind,
                    parentRemoteId = (o["grandparentRatingKey"] ?: o["parentRatingKey"]).text(),
                    container = media?.get("container").text().lowercase().ifBlank { null },
                    seasonNumber = o["parentIndex"].int(),
                    episodeNumber = o["index"].int(),
                    rating = (o["audienceRating"] ?: o["rating"]).double(),
                ),
            )
        }
        return out
    }

    fun parsePlexPlayback(body: String, serverUrl: String, token: String): MediaPlayback {
        // Uses the first MediaContainer.Metadata entry; if that path is missing, the root object
        // itself is read as the metadata, re-parsing the body.
        val metadata = parse(body).obj()?.get("MediaContainer").obj()
            ?.get("Metadata").arr()?.firstOrNull().obj() ?: parse(body).obj()
        val ratingKey = metadata?.get("ratingKey").text().trim()
        val part = metadata?.get("Media").arr()?.firstOrNull().obj()
            ?.get("Part").arr()?.firstOrNull().obj()

        val base = MediaServerSettings.normalizeServerUrl(serverUrl)
        val partKey = part?.get("key").text().trim()
        // The part key gets a leading slash if needed and the token as X-Plex-Token; without a
        // part there is no direct URL.
        val direct = if (partKey.isEmpty()) null
        else "$base${if (partKey.startsWith("/")) partKey else "/$partKey"}?X-Plex-Token=${url(token)}"

        // For ratingKey 123 the path parameter is encoded to %2Flibrary%2Fmetadata%2F123; without
        // a ratingKey the transcode URL is null, so both URLs can be null.
        val transcodeUrl = if (ratingKey.isNotEmpty()) {
            "$base/video/:/transcode/universal/start.m3u8?path=${url("/library/metadata/$ratingKey")}&protocol=hls&directPlay=0&directStream=0&X-Plex-Token=${url(token)}"
        } else {
            null
        }
        return MediaPlayback(directUrl = direct, transcodeUrl = transcodeUrl, headers = mapOf("X-Plex-Token" to token))
    }

    // --- Artwork + encoding ---

    fun jellyfinArtwork(serverUrl: String, itemId: String, token: String): String =
        "${MediaServerSettings.normalizeServerUrl(serverUrl)}/Items/${url(itemId)}/Images/Primary?maxWidth=400&api_key=${url(token)}"

    /**
     * The thumb path is passed encoded as the url parameter, so the server resizes the image to
     * 400x600 rather than the client fetching it directly.
     */
    fun plexArtwork(serverUrl: String, thumb: String, token: String): String? {
        if (thumb.isBlank()) return null
        val base = MediaServerSettings.normalizeServerUrl(serverUrl)
        return "$base/photo/:/transcode?width=400&height=600&minSize=1&upscale=1&url=${url(thumb)}&X-Plex-Token=${url(token)}"
    }

    /**
     * Form encoding turns spaces into "+" and "/" into %2F, so values are safe as query parameters
     * and as path segments.
     */
    private fun url(value: String): String = URLEncoder.encode(value, "UTF-8")
}
