/*
 * search and downloadAsVtt both go through call, which throws with the server's message on a
 * non-2xx reply and otherwise parses the body as JSON. Only downloads log in. loginToken keeps the
 * bearer token together with the account it was issued for in volatile fields, and reuses it while
 * the username and password in settings stay unchanged. A failed download request clears the
 * token, so the next download logs in again. Downloaded text passes through toVtt and is then
 * cached under the file id.
 */
package com.ralrelor.tv.core.subtitles

import android.content.Context
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.XtreamApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenSubtitles REST API (v1): subtitle search by text, and download of one file as WebVTT into
 * `cacheDir/opensubtitles`. Logs in with the account from the subtitle settings when one is set;
 * the search language is the default subtitle language.
 */
class OpenSubtitlesApi(
    context: Context,
    private val settings: SettingsRepository,
    private val client: OkHttpClient = XtreamApi.defaultClient(timeoutSec = 30),
) {
    private val cacheDir = File(context.applicationContext.cacheDir, "opensubtitles")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The token is cleared when a download request fails, and it is only trusted together with
     * tokenAccount.
     */
    @Volatile
    private var token: String? = null

    /**
     * The username and password pair the token was issued for; a change in settings forces a new
     * login.
     */
    @Volatile
    private var tokenAccount: Pair<String, String>? = null

    /**
     * The property is read on every access, and trailing slashes are trimmed so joined paths get a
     * single slash.
     */
    private val baseUrl: String
        get() = (System.getProperty("ralrelor.opensubtitles.url") ?: BASE_URL).trimEnd('/')

    suspend fun search(query: String): List<SubtitleSearchResult> = withContext(Dispatchers.IO) {
        // A blank language setting sends no languages parameter, which leaves the search
        // unfiltered.
        val language = settings.load().defaultSubtitleLanguage.trim().lowercase()
        val url = "$baseUrl/subtitles".toHttpUrl().newBuilder()
            .addQueryParameter("query", query.trim())
            .apply { if (language.isNotEmpty()) addQueryParameter("languages", language) }
            .build()
        // Searches send no Authorization header. A reply that is not a JSON object throws.
        val root = call(request(url.toString()).get().build()).jsonObject
        (root["data"] as? JsonArray).orEmpty().mapNotNull { el ->
            val attrs = (el as? JsonObject)?.get("attributes") as? JsonObject ?: return@mapNotNull null
            // Only the first file of each result is offered. Results without attributes, files or
            // file_id are skipped.
            val file = (attrs["files"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return@mapNotNull null
            val fileId = file.text("file_id") ?: return@mapNotNull null
            val release = attrs.text("release").orEmpty()
            // download_count is read as text, so "12" and 12 both give 12. The label falls back
            // from file_name to release to the file id.
            SubtitleSearchResult(
                id = fileId,
                language = attrs.text("language").orEmpty(),
                release = release,
                downloadCount = attrs.text("download_count")?.toIntOrNull() ?: 0,
                hearingImpaired = attrs.text("hearing_impaired") == "true",
                label = file.text("file_name") ?: release.ifBlank { fileId },
            )
        }
    }

    /** [id] is the file id of a search result; a file downloaded before is reused. */
    suspend fun downloadAsVtt(id: String): File = withContext(Dispatchers.IO) {
        // Ids are numeric because the request sends file_id as a JSON number.
        val fileId = id.toLongOrNull() ?: error("Not an OpenSubtitles file id: $id")
        val out = File(cacheDir, "$fileId.vtt")
        // Only a non-empty cached file counts, so an empty file left on disk is downloaded again.
        if (out.isFile && out.length() > 0L) return@withContext out
        val body = JsonObject(mapOf("file_id" to JsonPrimitive(fileId), "sub_format" to JsonPrimitive("webvtt")))
        val builder = request("$baseUrl/download").post(body.toString().toRequestBody(JSON_TYPE))
        // loginToken runs before runCatching, so a rejected login throws without clearing the
        // token. With no account set, the request goes out without authorization.
        loginToken()?.let { builder.header("Authorization", "Bearer $it") }
        // Any failure of the download request drops the cached token, forcing a fresh login next
        // time.
        val link = runCatching { call(builder.build()) }.onFailure { token = null }.getOrThrow()
            .jsonObject.text("link") ?: error("OpenSubtitles returned no download link.")
        // The link is fetched without the bearer token.
        val text = client.newCall(Request.Builder().url(link).header("User-Agent", USER_AGENT).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) error("Subtitle download returned HTTP ${resp.code}.")
            resp.body?.string().orEmpty()
        }
        // The directory is created only just before the first write.
        cacheDir.mkdirs()
        out.writeText(toVtt(text))
        out
    }

    /** Null when no account is set; a rejected login throws. */
    private suspend fun loginToken(): String? {
        // Settings are re-read on every call, so account changes take effect without recreating
        // this object.
        val s = settings.load()
        if (s.opensubtitlesUsername.isBlank()) return null
        val account = s.opensubtitlesUsername to s.opensubtitlesPassword
        // A token is reused only for the same account; a cleared token falls through to a new
        // login.
        if (tokenAccount == account) token?.let { return it }
        val body = JsonObject(
            mapOf(
                "username" to JsonPrimitive(s.opensubtitlesUsername),
                "password" to JsonPrimitive(s.opensubtitlesPassword),
            ),
        )
        val root = call(request("$baseUrl/login").post(body.toString().toRequestBody(JSON_TYPE)).build()).jsonObject
        return (root.text("token") ?: error("OpenSubtitles login failed.")).also {
            token = it
            tokenAccount = account
        }
    }

    private fun request(url: String): Request.Builder =
        Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Accept", "application/json")

    /**
     * Non-2xx replies throw IllegalStateException with the server's "message" when the body has
     * one. A successful reply that is not JSON throws from the parser.
     */
    private fun call(request: Request): JsonElement =
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val message = runCatching { json.parseToJsonElement(text).jsonObject.text("message") }.getOrNull()
                error(message ?: "OpenSubtitles returned HTTP ${resp.code}.")
            }
            json.parseToJsonElement(text)
        }

    /**
     * Objects and arrays fail jsonPrimitive and read as null, like a missing key.
     */
    private fun JsonObject.text(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

    companion object {
        const val BASE_URL = "https://api.opensubtitles.com/api/v1"
        private const val USER_AGENT = "RalreLorTV-Android/0.1"
        private val JSON_TYPE = "application/json".toMediaType()

        /** SubRip to WebVTT: header line and `,` → `.` in cue times; WebVTT passes through. */
        fun toVtt(text: String): String {
            // The BOM is removed first so the WEBVTT check can see the header.
            val body = text.removePrefix("\uFEFF")
            // WebVTT input is returned as is, line endings included.
            if (body.trimStart().startsWith("WEBVTT")) return body
            // CRLF becomes LF, and only HH:MM:SS,mmm times change: 00:01:02,345 becomes
            // 00:01:02.345.
            return "WEBVTT\n\n" + body.replace("\r\n", "\n")
                .replace(Regex("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})"), "$1.$2")
        }
    }
}
