/*
 * Connects to and browses media servers over HTTP: Plex when the provider string is "plex", and a
 * MediaBrowser-style API for other providers, with "emby" changing only the name of the
 * authorization header. Setup produces MediaServerConnection values, either from connect or from
 * the two-step Plex link. Those values are then passed back into loadLibrary, loadEpisodes and
 * playback, each of which branches on the provider. Every request goes through getJson or post and
 * then call, on one shared OkHttpClient, inside Dispatchers.IO so the blocking execute stays off
 * the caller's thread. The Plex link has an order: beginPlexLink first, then finishPlexLink with
 * the same pin id and device id.
 */
package com.ralrelor.tv.core.mediaserver

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The OkHttpClient is injected so callers can supply their own; otherwise defaultClient builds one
 * with fixed timeouts.
 */
class MediaServerClient(private val http: OkHttpClient = defaultClient()) {

    suspend fun connect(
        provider: String,
        serverUrl: String,
        username: String,
        password: String,
        apiKey: String,
    ): MediaServerConnection = withContext(Dispatchers.IO) {
        // An empty result after normalization is treated as a missing URL and rejected before any
        // request is sent.
        val base = MediaServerSettings.normalizeServerUrl(serverUrl)
        if (base.isEmpty()) {
            throw MediaServerException("Enter the server URL.")
        }
        // A new random device id is made on each connect and stored in the returned connection, so
        // later tokenHeaders calls send the same id.
        val deviceId = UUID.randomUUID().toString()
        // Mutable because the token header is added later, on either branch, before the Views
        // request.
        val auth = authHeaders(provider, deviceId).toMutableMap()
        // API key path: the key goes into the token header before /Users is read, and the first
        // user in the returned array becomes the session user. Because serverId is left empty
        // here, the base URL becomes the server id.
        val session = if (apiKey.isNotBlank()) {
            auth["X-Emby-Token"] = apiKey.trim()
            val users = JSONArray(getJson("$base/Users", auth))
            val user = users.optJSONObject(0)
                ?: throw MediaServerException("The API key could not read a user from this server.")
            MediaServerJson.JellyfinSession(
                accessToken = apiKey.trim(),
                userId = user.optString("Id"),
                username = user.optString("Name"),
                serverId = "",
            )
        } else {
            // Only the username is trimmed or checked for blanks; a password is rejected only when
            // it is empty, and it is sent exactly as entered.
            if (username.isBlank() || password.isEmpty()) {
                throw MediaServerException("Enter a username and password, or an API key.")
            }
            val body = JSONObject()
                .put("Username", username.trim())
                .put("Pw", password)
                .toString()
            // post does not check the status, so this check is what turns a rejected login into
            // the username or password message.
            val (code, response) = post("$base/Users/AuthenticateByName", auth, body)
            if (code !in 200..299) {
                throw MediaServerException("The username or password was not accepted.")
            }
            val parsed = MediaServerJson.parseJellyfinAuth(response)
            // Without this token the Views request below would go out unauthenticated.
            auth["X-Emby-Token"] = parsed.accessToken
            parsed
        }
        // The user id is part of the Views URL, so a blank id would build a broken path.
        if (session.userId.isBlank()) {
            throw MediaServerException("The server did not return a user.")
        }
        val libraries = MediaServerJson.parseLibraries(
            getJson("$base/Users/${session.userId}/Views", auth),
        )
        val serverId = session.serverId.ifBlank { base }
        // When the server gives no username, the provider label stands in as the account label.
        val accountLabel = session.username.ifBlank { MediaServerSettings.providerLabel(provider) }
        MediaServerConnection(
            id = "$provider-$serverId",
            provider = provider,
            name = if (session.username.isNotBlank()) {
                "${MediaServerSettings.providerLabel(provider)} · $accountLabel"
            } else {
                // Without a username the name is just the provider label; with username "ana" it
                // becomes the label, a middle dot, then "ana".
                accountLabel
            },
            serverUrl = base,
            accessToken = session.accessToken,
            userId = session.userId,
            username = session.username,
            deviceId = deviceId,
            remoteServerId = serverId,
            accountKey = session.userId,
            authMode = if (apiKey.isNotBlank()) "apikey" else "password",
            libraries = libraries,
        )
    }

    /**
     * The random device id is sent as the Plex client identifier here, and it must be passed
     * unchanged to finishPlexLink when polling this pin.
     */
    suspend fun beginPlexLink(): PlexPin = withContext(Dispatchers.IO) {
        val deviceId = UUID.randomUUID().toString()
        val (code, response) = post("$plexTv/api/v2/pins", plexHeaders(deviceId), "")
        if (code !in 200..299) {
            throw MediaServerException("Plex could not start the link.")
        }
        val (pinId, pinCode) = MediaServerJson.parsePlexPin(response)
        PlexPin(id = pinId, code = pinCode, deviceId = deviceId)
    }

    /**
     * Returns null when parsePlexAuthToken finds no token in the pin response, so a caller can
     * call again later with the same pin and device id.
     */
    suspend fun finishPlexLink(pinId: String, deviceId: String): List<MediaServerConnection>? =
        withContext(Dispatchers.IO) {
            val poll = getJson(
                "$plexTv/api/v2/pins/$pinId",
                plexHeaders(deviceId),
            )
            val accountToken = MediaServerJson.parsePlexAuthToken(poll) ?: return@withContext null
            val headers = plexHeaders(deviceId, accountToken)
            val user = MediaServerJson.parsePlexUser(
                getJson("$plexTv/api/v2/user", headers),
            )
            // If Plex returns a blank user id, the device id is used instead, giving
            // "plex:<deviceId>".
            val ownerId = "plex:${user.first.ifBlank { deviceId }}"
            val resources = getJson(
                "$plexTv/api/v2/resources?includeHttps=1&includeRelay=1",
                headers,
            )
            val servers = MediaServerJson.parsePlexResources(
                resources,
                accountToken = accountToken,
                accountKey = ownerId,
                deviceId = deviceId,
            )
            // A linked account with no usable server is an error, not an empty list.
            if (servers.isEmpty()) {
                throw MediaServerException("Plex linked, but no servers were accessible.")
            }
            // Each server's sections are fetched separately. A failure on one server is stored in
            // its lastError instead of failing the whole link, so every parsed server is returned.
            servers.map { server ->
                runCatching {
                    val sectionsXml = getJson(
                        "${server.serverUrl}/library/sections",
                        plexHeaders(deviceId, server.accessToken),
                    )
                    server.copy(
                        libraries = MediaServerJson.parsePlexSections(sectionsXml),
                        username = user.second,
                    )
                }.getOrElse { error ->
                    server.copy(
                        lastError = error.message ?: "Library refresh failed.",
                        username = user.second,
                    )
                }
            }
        }

    suspend fun loadLibrary(
        connection: MediaServerConnection,
        libraryId: String,
        itemKind: String,
    ): List<MediaCatalogItem> = withContext(Dispatchers.IO) {
        // Plex returns a whole section in one request; the kind filter keeps only items matching
        // itemKind.
        if (connection.provider == "plex") {
            val xml = getJson(
                "${connection.serverUrl}/library/sections/$libraryId/all",
                tokenHeaders(connection),
            )
            return@withContext MediaServerJson
                .parsePlexItems(xml, connection.serverUrl, connection.accessToken)
                .filter { it.kind == itemKind }
        }
        // Only "series" maps to Series; any other itemKind requests movies.
        val categoryType = if (itemKind == "series") "Series" else "Movie"
        val results = mutableListOf<MediaCatalogItem>()
        var startIndex = 0
        // Paging example: a library of 450 items gives pages of 200, 200 and 50 at StartIndex 0,
        // 200 and 400, and the short third page ends the loop. The size check runs before each
        // request, so at most 20 full pages, or 4,000 items, are fetched.
        val pageSize = 200
        val maxItems = 4_000
        // Page through the library until a short page arrives or the item cap is reached.
        while (results.size < maxItems) {
            // The not-null assertion throws if the stored server URL cannot be parsed as an HTTP
            // URL.
            val request = ("${connection.serverUrl}/Users/${connection.userId}/Items").toHttpUrlOrNull()!!
                .newBuilder()
                .addQueryParameter("ParentId", libraryId)
                .addQueryParameter("Recursive", "true")
                .addQueryParameter("IncludeItemTypes", categoryType)
                .addQueryParameter("Fields", "Overview,ProductionYear,CommunityRating,MediaSources")
                .addQueryParameter("Limit", pageSize.toString())
                .addQueryParameter("StartIndex", startIndex.toString())
                .build()
            val page = MediaServerJson.parseJellyfinItems(
                getJson(request.toString(), tokenHeaders(connection)),
                connection.serverUrl,
                connection.accessToken,
            )
            results += page
            if (page.isEmpty() || page.size < pageSize) {
                break
            }
            startIndex += pageSize
        }
        results
    }

    suspend fun loadEpisodes(
        connection: MediaServerConnection,
        seriesId: String,
    ): List<MediaCatalogItem> = withContext(Dispatchers.IO) {
        // allLeaves lists the series' episodes, and the filter keeps only items parsed with kind
        // "episode".
        if (connection.provider == "plex") {
            val xml = getJson(
                "${connection.serverUrl}/library/metadata/$seriesId/allLeaves",
                tokenHeaders(connection),
            )
            return@withContext MediaServerJson
                .parsePlexItems(xml, connection.serverUrl, connection.accessToken)
                .filter { it.kind == "episode" }
        }
        // A single request with no paging, unlike loadLibrary.
        val request = ("${connection.serverUrl}/Shows/$seriesId/Episodes").toHttpUrlOrNull()!!
            .newBuilder()
            .addQueryParameter("UserId", connection.userId)
            .addQueryParameter(
                "Fields",
                "Overview,MediaSources,ParentIndexNumber,IndexNumber,CommunityRating",
            )
            .build()
        MediaServerJson.parseJellyfinItems(
            getJson(request.toString(), tokenHeaders(connection)),
            connection.serverUrl,
            connection.accessToken,
        )
    }

    suspend fun playback(
        connection: MediaServerConnection,
        remoteId: String,
    ): MediaPlayback = withContext(Dispatchers.IO) {
        // For Plex the item's metadata response is used to build the playback info.
        if (connection.provider == "plex") {
            val xml = getJson(
                "${connection.serverUrl}/library/metadata/$remoteId",
                tokenHeaders(connection),
            )
            return@withContext MediaServerJson.parsePlexPlayback(
                xml,
                connection.serverUrl,
                connection.accessToken,
            )
        }
        // Jellyfin-style playback asks the server's PlaybackInfo endpoint, passing the user id and
        // the item id.
        val request = ("${connection.serverUrl}/Items/$remoteId/PlaybackInfo").toHttpUrlOrNull()!!
            .newBuilder()
            .addQueryParameter("UserId", connection.userId)
            .build()
        MediaServerJson.parseJellyfinPlayback(
            getJson(request.toString(), tokenHeaders(connection)),
            connection.serverUrl,
            connection.accessToken,
            remoteId,
        )
    }

    /**
     * Rebuilds the headers for an existing connection. A blank stored device id is replaced with
     * the fixed "ralrelor" in the authorization header.
     */
    internal fun tokenHeaders(connection: MediaServerConnection): Map<String, String> =
        if (connection.provider == "plex") {
            plexHeaders(connection.deviceId, connection.accessToken)
        } else {
            authHeaders(connection.provider, connection.deviceId.ifBlank { "ralrelor" }) +
                mapOf("X-Emby-Token" to connection.accessToken)
        }

    internal fun authHeaders(provider: String, deviceId: String): Map<String, String> {
        // Emby gets its own header name; every other non-Plex provider uses the standard
        // Authorization header with the same MediaBrowser value.
        val scheme = if (provider == "emby") {
            "X-Emby-Authorization"
        } else {
            "Authorization"
        }
        val authorization =
            "MediaBrowser Client=\"RalreLor\", Device=\"RalreLor\", " +
                "DeviceId=\"$deviceId\", Version=\"1.0.0\""
        return mapOf(scheme to authorization, "Accept" to "application/json")
    }

    /**
     * The token is optional because the pin requests are sent before any account token exists; a
     * blank token leaves X-Plex-Token out.
     */
    private fun plexHeaders(deviceId: String, token: String = ""): Map<String, String> =
        buildMap {
            put("Accept", "application/json")
            put("X-Plex-Client-Identifier", deviceId)
            put("X-Plex-Product", "RalreLor")
            put("X-Plex-Version", "1.0.0")
            put("X-Plex-Platform", "Android")
            put("X-Plex-Device", "RalreLor")
            put("X-Plex-Device-Name", "RalreLor")
            if (token.isNotBlank()) {
                put("X-Plex-Token", token)
            }
        }

    /**
     * Returns the body text whatever its format, including Plex responses. header replaces any
     * earlier value with the same name, and any non-2xx status throws with the code in the
     * message.
     */
    internal fun getJson(url: String, headers: Map<String, String>): String {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        val (code, body) = call(builder.build())
        if (code !in 200..299) {
            throw MediaServerException("The server returned HTTP $code.")
        }
        return body
    }

    /**
     * Unlike getJson, the status is returned to the caller instead of being checked here.
     */
    internal fun post(
        url: String,
        headers: Map<String, String>,
        body: String,
    ): Pair<Int, String> {
        val builder = Request.Builder().url(url).post(body.toRequestBody(JSON))
        headers.forEach { (name, value) -> builder.header(name, value) }
        return call(builder.build())
    }

    /**
     * execute blocks the thread, and use closes the response; a missing body is returned as an
     * empty string.
     */
    private fun call(request: Request): Pair<Int, String> {
        http.newCall(request).execute().use { response ->
            return response.code to (response.body?.string() ?: "")
        }
    }

    companion object {
        /**
         * Content type for every POST body, including the empty body sent when creating a Plex
         * pin.
         */
        private val JSON = "application/json".toMediaType()

        /** plex.tv base; the `ralrelor.plex.url` system property points it elsewhere. */
        private val plexTv: String get() = System.getProperty("ralrelor.plex.url") ?: "https://plex.tv"

        /**
         * Connecting is limited to 20 seconds and each read to 30 seconds; no other settings are
         * changed from the OkHttp defaults.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
