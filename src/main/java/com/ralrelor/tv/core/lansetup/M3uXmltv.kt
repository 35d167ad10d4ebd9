package com.ralrelor.tv.core.lansetup

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The XMLTV guide URL an M3U playlist names in its `#EXTM3U` header
 * (`url-tvg="…"` or `x-tvg-url="…"`).
 */
object M3uXmltv {
    private const val MAX_HEADER_CHARS = 16 * 1024
    private val TVG_URL = Regex("""(?:url-tvg|x-tvg-url)\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** The first guide URL in [header], or null when it names none. */
    fun extract(header: String?): String? {
        val value = header?.let { TVG_URL.find(it)?.groupValues?.get(1) } ?: return null
        // Several guides may be listed, comma separated; the first one is the main guide.
        return value.split(',').map { it.trim() }.firstOrNull { it.isNotEmpty() }
    }

    /**
     * Reads the start of the playlist at [m3uUrl] and returns its `#EXTM3U` header line, or null
     * when the playlist cannot be read or does not start with one. Blocking.
     */
    fun peek(m3uUrl: String, userAgent: String): String? {
        return runCatching {
            val request = Request.Builder()
                .url(m3uUrl)
                .apply { if (userAgent.isNotBlank()) header("User-Agent", userAgent) }
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val reader = resp.body?.charStream()?.buffered() ?: return@use null
                val line = StringBuilder()
                while (line.length < MAX_HEADER_CHARS) {
                    val c = reader.read()
                    if (c < 0 || c == '\n'.code) break
                    line.append(c.toChar())
                }
                line.toString().trim().removePrefix("\uFEFF").takeIf { it.startsWith("#EXTM3U") }
            }
        }.getOrNull()
    }
}
