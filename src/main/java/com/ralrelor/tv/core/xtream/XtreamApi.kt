/*
 * Talks to an Xtream Codes style portal over HTTP. It builds player_api.php URLs from a normalized
 * base and URL-encoded credentials, fetches them through OkHttp, and turns the JSON into sign-in
 * results, account details and live category and stream lists. The sign-in, account and
 * portal-test methods catch failures and return result objects. The list fetchers throw, with the
 * password redacted from any URL they report. Every text fetch except testPortal goes through
 * getText, which streams the body through readWithProgress when both a label and a
 * progressReporter exist; parseWithProgress then reports parsing on the same optional reporter.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.playlist.PortalTestResult
import com.ralrelor.tv.core.settings.ServerInfo
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Minimal Xtream Codes client: authenticate and fetch live channels.
 */
class XtreamApi(
    private val client: OkHttpClient = defaultClient(),
    val progressReporter: SyncProgressReporter? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Built with newBuilder, so it keeps the main client's settings but caps connect and read at 8
     * seconds and the whole call at 10; only fetchStartupAccountInfo uses it.
     */
    private val startupProbeClient: OkHttpClient = client.newBuilder()
        .connectTimeout(STARTUP_PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(STARTUP_PROBE_TIMEOUT_SEC, TimeUnit.SECONDS)
        .callTimeout(STARTUP_PROBE_TIMEOUT_SEC + 2, TimeUnit.SECONDS)
        .build()

    fun normalizePortalBase(portalUrl: String): String {
        var base = portalUrl.trim()
        if (!base.startsWith("http://", ignoreCase = true) &&
            !base.startsWith("https://", ignoreCase = true)
        ) {
            base = "http://$base"
        }
        return base.trimEnd('/')
    }

    /**
     * Never throws: malformed JSON, HTTP errors and network failures all come back as a failed
     * AuthResult carrying a readable message.
     */
    fun validateLogin(endpoint: XtreamEndpointEntry, playlist: XtreamPlaylistEntry): AuthResult {
        val base = normalizePortalBase(endpoint.portalUrl)
        val user = playlist.username
        val pass = playlist.password
        // A username is required but the password may be empty.
        if (endpoint.portalUrl.isBlank() || user.isBlank()) {
            return AuthResult(false, "Portal URL and username are required")
        }
        // Both credentials are URL-encoded so characters such as & or = inside them cannot split
        // the query string.
        val authUrl = "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}"
        return try {
            val text = getText(authUrl, "signing in to Xtream portal")
            val root = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                // A body that is not a JSON object is wrapped with the redacted URL and raw text;
                // the catch blocks below then turn it into a failed result.
                throw XtreamInvalidResponseException("signing in to Xtream portal", redactPassword(authUrl), text, e)
            }
            val userInfo = root["user_info"]?.jsonObject
            val serverInfo = root["server_info"]?.jsonObject
            val auth = userInfo?.get("auth")?.primitiveContent()
            // Only auth "1" or a case-insensitive "true" counts; a missing user_info or auth
            // leaves auth null, which matches neither.
            val success = auth == "1" || auth.equals("true", ignoreCase = true)
            val message = if (success) null else {
                userInfo?.get("message")?.primitiveContent()
                    ?: "Login rejected by portal (auth=$auth)."
            }
            AuthResult(success, message, serverInfo?.parseServerInfo(), userInfo)
        } catch (e: XtreamException) {
            AuthResult(false, e.message)
        } catch (e: Exception) {
            // Anything that is not an XtreamException gets a prefixed message, falling back to the
            // exception class name when it has no message.
            AuthResult(false, "Unexpected error while signing in to Xtream portal: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun fetchAccountInfo(endpoint: XtreamEndpointEntry, playlist: XtreamPlaylistEntry): XtreamAccountInfo {
        return fetchAccountInfo(endpoint, playlist, client)
    }

    fun fetchStartupAccountInfo(endpoint: XtreamEndpointEntry, playlist: XtreamPlaylistEntry): XtreamAccountInfo {
        return fetchAccountInfo(endpoint, playlist, startupProbeClient)
    }

    /**
     * Shares the request, parsing and error handling of validateLogin, but the httpClient argument
     * picks the timeout profile and the result carries account fields instead of server info.
     */
    private fun fetchAccountInfo(
        endpoint: XtreamEndpointEntry,
        playlist: XtreamPlaylistEntry,
        httpClient: OkHttpClient,
    ): XtreamAccountInfo {
        val base = normalizePortalBase(endpoint.portalUrl)
        val user = playlist.username
        val pass = playlist.password
        if (endpoint.portalUrl.isBlank() || user.isBlank()) {
            return XtreamAccountInfo(false, "Portal URL and username are required")
        }
        val authUrl = "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}"
        return try {
            val text = getText(authUrl, "fetching Xtream account info", httpClient = httpClient)
            val root = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                throw XtreamInvalidResponseException("fetching Xtream account info", redactPassword(authUrl), text, e)
            }
            val userInfo = root["user_info"]?.jsonObject
            val serverInfo = root["server_info"]?.jsonObject
            val auth = userInfo?.get("auth")?.primitiveContent()
            val status = userInfo?.str("status")
            // Looser than validateLogin: a status of "Active" in any case also counts, so auth "0"
            // with status "active" is still a success.
            val success = auth == "1" || auth.equals("true", ignoreCase = true) || status.equals("Active", ignoreCase = true)
            val message = if (success) {
                // On success the portal message may be null; only a failure falls back to the
                // generic text.
                userInfo?.str("message")
            } else {
                userInfo?.str("message") ?: "Login rejected by portal."
            }
            XtreamAccountInfo(
                ok = success,
                message = message,
                status = status,
                isTrial = userInfo?.str("is_trial")?.let { it == "1" || it.equals("true", ignoreCase = true) },
                activeConnections = userInfo?.int("active_cons"),
                maxConnections = userInfo?.int("max_connections"),
                expiryUtc = userInfo?.long("exp_date") ?: userInfo?.long("exp"),
                createdAtUtc = userInfo?.long("created_at"),
                timezone = serverInfo?.str("timezone"),
                serverTimeNow = serverInfo?.str("time_now") ?: serverInfo?.str("timestamp_now"),
            )
        } catch (e: XtreamException) {
            XtreamAccountInfo(false, e.message)
        } catch (e: Exception) {
            XtreamAccountInfo(false, "Unexpected error while fetching Xtream account info: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Calls the main client directly instead of getText, so a non-2xx reply becomes a result with
     * its HTTP code rather than an exception; only a failure that throws, such as an unparseable
     * URL or a network error, yields a null code.
     */
    fun testPortal(endpoint: XtreamEndpointEntry, playlist: XtreamPlaylistEntry): PortalTestResult {
        val base = normalizePortalBase(endpoint.portalUrl)
        val user = playlist.username
        val pass = playlist.password
        if (endpoint.portalUrl.isBlank() || user.isBlank()) {
            return PortalTestResult(null, false, "Portal URL and username are required.")
        }
        val authUrl = "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}"
        return try {
            val request = Request.Builder().url(authUrl).get().build()
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val httpOk = resp.code in 200..299
                // A 2xx response only counts as a successful login when user_info.auth is set
                val loginOk = httpOk && runCatching {
                    // runCatching turns a body that is not a JSON object, or a non-primitive auth,
                    // into a rejection instead of an error.
                    val userInfo = json.parseToJsonElement(text).jsonObject["user_info"]?.jsonObject
                    val auth = userInfo?.get("auth")?.primitiveContent()
                    auth == "1" || auth.equals("true", ignoreCase = true)
                }.getOrDefault(false)
                // Order matters: a confirmed login is checked first, then a 2xx without valid
                // auth, then any other status.
                val message = when {
                    loginOk -> "Login OK (HTTP ${resp.code})."
                    httpOk -> "HTTP ${resp.code} but the portal rejected these credentials."
                    else -> "Portal returned HTTP ${resp.code}."
                }
                PortalTestResult(resp.code, loginOk, message)
            }
        } catch (e: Exception) {
            PortalTestResult(null, false, "Could not reach portal \u2014 ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * The mapper can return null to drop an element. Progress is sent once at 0 and then only when
     * the whole-number percent rises, so at most 101 updates go out. With 250 items, index 2 gives
     * 300/250 = 1% and is reported, while index 3 gives 400/250 = 1% and is not.
     */
    internal fun <T> parseWithProgress(
        arr: JsonArray,
        label: String,
        mapper: (index: Int, elem: JsonElement) -> T?
    ): List<T> {
        val total = arr.size
        progressReporter?.update(
            SyncProgress(phase = SyncPhase.Parsing, label = label, percent = 0, itemsProcessed = 0, itemsTotal = total)
        )
        val out = ArrayList<T>(total)
        var lastPct = 0
        arr.forEachIndexed { idx, el ->
            mapper(idx, el)?.let { out.add(it) }
            if (total > 0 && progressReporter != null) {
                // Widening to Long keeps (idx + 1) * 100 from overflowing Int on very large
                // arrays.
                val pct = (((idx + 1).toLong() * 100) / total).toInt().coerceIn(0, 100)
                if (pct > lastPct) {
                    lastPct = pct
                    progressReporter.update(
                        SyncProgress(
                            phase = SyncPhase.Parsing,
                            label = label,
                            percent = pct,
                            itemsProcessed = idx + 1,
                            itemsTotal = total
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Throws on HTTP, network or JSON failures. An entry without a numeric category_id is skipped,
     * yet sortIndex is the raw array position, so the indexes can have gaps.
     */
    fun fetchLiveCategories(base: String, user: String, pass: String): List<LiveCategoryDto> {
        val url = playerApiUrl(base, user, pass, "get_live_categories")
        val text = fetchText(url, "fetching live categories", "live categories")
        val arr = try {
            json.parseToJsonElement(text).jsonArray
        } catch (e: Exception) {
            throw XtreamInvalidResponseException("fetching live categories", redactPassword(url), text, e)
        }
        return parseWithProgress(arr, "live categories") { idx, el ->
            val o = el.jsonObject
            val id = o.long("category_id") ?: return@parseWithProgress null
            // A missing name falls back to "Category " plus the id.
            LiveCategoryDto(id, o.str("category_name") ?: "Category $id", idx)
        }
    }

    fun fetchLiveStreams(base: String, user: String, pass: String): List<LiveStreamDto> {
        val url = playerApiUrl(base, user, pass, "get_live_streams")
        val text = fetchText(url, "fetching live streams", "live channels")
        val arr = try {
            json.parseToJsonElement(text).jsonArray
        } catch (e: Exception) {
            throw XtreamInvalidResponseException("fetching live streams", redactPassword(url), text, e)
        }
        return parseWithProgress(arr, "live channels") { idx, el ->
            val o = el.jsonObject
            // A numeric stream_id is preferred, num is the fallback, and an entry with neither is
            // dropped.
            val sid = o.long("stream_id") ?: o.long("num") ?: return@parseWithProgress null
            LiveStreamDto(
                streamId = sid,
                name = o.str("name") ?: "Channel $sid",
                icon = o.str("stream_icon"),
                categoryId = o.long("category_id"),
                epgChannelId = o.str("epg_channel_id"),
                containerExtension = o.str("container_extension"),
                directSource = o.str("direct_source"),
                tvArchive = if (o.int("tv_archive") == 1) 1 else 0,
                tvArchiveDuration = o.long("tv_archive_duration"),
                rawJson = el.toString(),
                sortOrder = idx
            )
        }
    }

    /**
     * Passing a label enables download progress inside getText when a reporter is set.
     */
    internal fun fetchText(url: String, action: String, label: String? = null): String {
        return getText(url, action, label)
    }

    internal fun playerApiUrl(base: String, user: String, pass: String, action: String): String =
        apiUrl(base, user, pass, action)

    /**
     * The body is read before the status check so that an HTTP error can carry the portal's reply.
     * XtreamException is rethrown first so it keeps its type instead of reaching the IOException
     * branch. Plain I/O failures become network errors with the redacted URL, and any other
     * exception propagates unchanged.
     */
    private fun getText(url: String, action: String, label: String? = null, httpClient: OkHttpClient = client): String {
        val redacted = redactPassword(url)
        try {
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                val body = resp.body
                // Progress streaming needs a label, a reporter and a body; otherwise the body is
                // read in one call.
                val text = if (label != null && progressReporter != null && body != null) {
                    readWithProgress(body, label)
                } else {
                    body?.string().orEmpty()
                }
                if (!resp.isSuccessful) {
                    throw XtreamHttpException(resp.code, action, redacted, text)
                }
                return text
            }
        } catch (e: XtreamException) {
            throw e
        } catch (e: IOException) {
            throw XtreamNetworkException(action, redacted, e)
        }
    }

    private fun readWithProgress(body: ResponseBody, label: String): String {
        // OkHttp reports -1 for an unknown length, which becomes null here.
        val contentLength = body.contentLength().takeIf { it >= 0L }
        progressReporter?.update(
            SyncProgress(
                phase = SyncPhase.Downloading,
                label = label,
                percent = 0,
                bytesDownloaded = 0L,
                bytesTotal = contentLength
            )
        )

        // Uses the charset named in Content-Type, defaulting to UTF-8.
        val charset = body.contentType()?.charset() ?: Charsets.UTF_8
        body.byteStream().use { input ->
            val estimatedSize = contentLength?.coerceIn(1024L, 16L * 1024L * 1024L)?.toInt() ?: 64 * 1024
            val buffer = ByteArrayOutputStream(estimatedSize)
            val temp = ByteArray(16 * 1024)
            var downloaded = 0L
            var lastPercent = 0

            while (true) {
                val read = input.read(temp)
                if (read < 0) break
                buffer.write(temp, 0, read)
                downloaded += read.toLong()

                if (progressReporter == null) continue
                // Without a known length every 16 KiB chunk sends an update with percent 0 and
                // only the byte count changing.
                if (contentLength == null || contentLength <= 0L) {
                    progressReporter.update(
                        SyncProgress(
                            phase = SyncPhase.Downloading,
                            label = label,
                            percent = 0,
                            bytesDownloaded = downloaded,
                            bytesTotal = null
                        )
                    )
                } else {
                    // With a 200,000-byte body, the first 16,384 bytes give 1,638,400 / 200,000 =
                    // 8%; updates are sent only when this value rises.
                    val percent = ((downloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                    if (percent > lastPercent) {
                        lastPercent = percent
                        progressReporter.update(
                            SyncProgress(
                                phase = SyncPhase.Downloading,
                                label = label,
                                percent = percent,
                                bytesDownloaded = downloaded,
                                bytesTotal = contentLength
                            )
                        )
                    }
                }
            }

            // Bytes are decoded once at the end, so multibyte characters split across chunks are
            // decoded correctly.
            return buffer.toString(charset.name())
        }
    }

    /**
     * The action is appended without encoding, unlike the credentials.
     */
    private fun apiUrl(base: String, user: String, pass: String, action: String) =
        "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=$action"

    /**
     * Form encoding, so a space becomes '+' and '&' becomes %26.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Throws if the value is an object or array; a JSON null yields null.
     */
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * Parsed from the text content, so both 12 and "12" work, while "12.0" or "null" give null.
     */
    private fun JsonObject.long(key: String): Long? = str(key)?.toLongOrNull()

    private fun JsonObject.int(key: String): Int? = str(key)?.toIntOrNull()

    private fun JsonElement.primitiveContent(): String = jsonPrimitive.content

    /**
     * All fields are taken as text; a missing key leaves its field null.
     */
    private fun JsonObject.parseServerInfo(): ServerInfo = ServerInfo(
        url = str("url"),
        port = str("port") ?: long("port")?.toString(),
        httpsPort = str("https_port"),
        server_protocol = str("server_protocol"),
        timezone = str("timezone")
    )

    companion object {
        const val STARTUP_PROBE_TIMEOUT_SEC = 8L

        // Sets only connect and read timeouts to timeoutSec, 120 seconds by default; there is no
        // overall call timeout.
        fun defaultClient(proxyUrl: String? = null, timeoutSec: Int = 120): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                .build()

        // Copies the portal URL as entered, without normalizePortalBase.
        fun portalConfig(endpoint: XtreamEndpointEntry, playlist: XtreamPlaylistEntry): PortalConfig =
            PortalConfig(
                portalUrl = endpoint.portalUrl,
                username = playlist.username,
                password = playlist.password,
            )

        /**
         * Extracts the Xtream base URL and credentials from an M3U URL.
         */
        fun parseXtreamM3uUrl(m3uUrl: String): XtreamM3uCredentials? {
            // Returns null for anything OkHttp cannot parse as an http or https URL.
            val parsed = m3uUrl.trim().toHttpUrlOrNull() ?: return null
            // A blank username is rejected, but an empty password is accepted as long as the
            // parameter exists.
            val user = parsed.queryParameter("username")?.takeIf { it.isNotBlank() } ?: return null
            val pass = parsed.queryParameter("password") ?: return null
            val defaultPort = if (parsed.scheme == "https") 443 else 80
            val portPart = if (parsed.port == defaultPort) "" else ":${parsed.port}"
            val baseUrl = "${parsed.scheme}://${parsed.host}$portPart"
            return XtreamM3uCredentials(baseUrl, user, pass)
        }
    }
}
