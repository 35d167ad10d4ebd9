/*
 * Sends the tvg ids as a JSON object with an "ids" array to the guide service's epg.php and
 * returns the decoded channel lists. baseUrl resolves the service root, and defaultClient builds
 * the HTTP client used when none is passed.
 */
package com.ralrelor.tv.core.epg

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the fallback guide service: POSTs a list of tvg ids to `epg.php` and returns the
 * programmes it knows for them. Blocking; throws on a network, HTTP or service error.
 */
class RalreLorEpgClient(
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * Unknown fields in the reply are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun fetch(tvgIds: List<String>): List<RalreLorEpgChannel> {
        val body = buildJsonObject {
            put("ids", JsonArray(tvgIds.map { JsonPrimitive(it) }))
        }
        val request = Request.Builder()
            .url("${baseUrl()}/epg.php")
            .header("Accept", "application/json")
            .header("User-Agent", "RalreLorTV-Android/0.1")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val response = json.decodeFromString(RalreLorEpgResponse.serializer(), resp.body?.string().orEmpty())
            // A reply with ok false becomes an IOException that carries the service's error text,
            // or a fixed message when there is none.
            if (!response.ok) throw IOException(response.error ?: "Guide service refused the request")
            return response.channels
        }
    }

    companion object {
        const val DEFAULT_BASE = "https://guide-service.example/lic"

        /**
         * Trailing slashes are trimmed, so a base ending in "/lic/" still yields the path
         * "/lic/epg.php". The system property overrides the default.
         */
        fun baseUrl(): String = (System.getProperty("ralrelor.guide.url") ?: DEFAULT_BASE).trimEnd('/')

        /**
         * Connect timeout of 20 s; the read timeout is 60 s.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
    }
}
