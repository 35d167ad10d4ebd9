package com.ralrelor.tv.core.epg

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * tvg-id → XMLTV source URL map used for EPG-source suggestions.
 *
 * Downloaded from the guide service (`epg_channelmap.txt`, one `tvg-id<TAB>url` per line) and
 * kept in filesDir/epg_channelmap.txt, so suggestions work from the last copy while offline.
 */
class ChannelMapRepository(
    context: Context,
    private val client: OkHttpClient = RalreLorEpgClient.defaultClient(),
) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)

    @Volatile private var map: Map<String, String>? = null

    /** Entries in the map as loaded so far. */
    val size: Int get() = map?.size ?: 0

    /** The XMLTV source URL for [tvgId] (matched case-insensitively), or null. */
    suspend fun sourceFor(tvgId: String): String? = loaded()[tvgId.trim().lowercase()]

    /** Downloads the map and replaces the stored copy; false when nothing usable was fetched. */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${RalreLorEpgClient.baseUrl()}/$FILE_NAME")
            .header("User-Agent", "RalreLorTV-Android/0.1")
            .build()
        val text = try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                resp.body?.string().orEmpty()
            }
        } catch (_: IOException) {
            return@withContext false
        }
        val parsed = parse(text)
        if (parsed.isEmpty()) return@withContext false
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            return@withContext false
        }
        map = parsed
        true
    }

    private suspend fun loaded(): Map<String, String> =
        map ?: withContext(Dispatchers.IO) {
            (if (file.isFile) parse(file.readText()) else emptyMap()).also { map = it }
        }

    private fun parse(text: String): Map<String, String> =
        text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                val tab = line.indexOf('\t')
                if (tab <= 0) return@mapNotNull null
                val url = line.substring(tab + 1).trim()
                if (url.isEmpty()) null else line.substring(0, tab).trim().lowercase() to url
            }
            .toMap()

    private companion object {
        const val FILE_NAME = "epg_channelmap.txt"
    }
}
