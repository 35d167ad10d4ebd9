package com.ralrelor.tv.core.playlist

import android.content.Context
import com.ralrelor.tv.core.xtream.XtreamApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The sources catalogue: approved country playlists, downloaded as JSON and kept in
 * `filesDir/iptv_sources_catalog.json`, which is read back when the download fails.
 */
class IptvCatalogApi(
    context: Context,
    private val client: OkHttpClient = XtreamApi.defaultClient(timeoutSec = 30),
) {
    private val cacheFile = File(context.applicationContext.filesDir, CACHE_FILE)
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): IptvCatalog = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(System.getProperty("ralrelor.catalog.url") ?: CATALOG_URL).get().build()
            val body = client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("Sources catalog returned HTTP ${resp.code}.")
                resp.body?.string().orEmpty()
            }
            json.decodeFromString(IptvCatalog.serializer(), body).also { runCatching { cacheFile.writeText(body) } }
        } catch (e: Exception) {
            // The last good copy stands in when the catalogue can't be downloaded or read.
            if (!cacheFile.isFile) throw e
            json.decodeFromString(IptvCatalog.serializer(), cacheFile.readText())
        }
    }

    companion object {
        const val CATALOG_URL = "https://sources.example/iptvsources/catalog.json"
        private const val CACHE_FILE = "iptv_sources_catalog.json"
    }
}
