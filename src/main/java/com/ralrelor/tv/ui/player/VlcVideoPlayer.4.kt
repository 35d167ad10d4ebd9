package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.player.StreamHttpDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import java.util.concurrent.TimeUnit

/**
 * Polls every 150 ms for up to 8 s until playback starts, then seeks anyway if it never does; a
 * failing isPlaying read counts as not playing.
 */
private suspend fun seekToStreamFraction(player: MediaPlayer, fraction: Float) {
    val limitMs = 8_000L
    var waited = 0L
    while (waited < limitMs) {
        if (runCatching { player.isPlaying }.getOrDefault(false)) break
        delay(150)
        waited += 150
    }
    // Short settle delay before seeking.
    delay(250)
    // Capped below 1 so a fraction of 1 does not seek to the very end; a failing set is swallowed.
    runCatching { player.position = fraction.coerceIn(0f, 0.999f) }
}

private fun buildVlcOptions(userAgent: String): ArrayList<String> =
    ArrayList<String>(16).apply {
        // ~1.5 s network buffering.
        add("--network-caching=1500")
        // Reconnect on dropped HTTP connections.
        add("--http-reconnect")
        // Send the caller's user agent instead of libVLC's default.
        add("--http-user-agent=$userAgent")
        // Deinterlacing: `-1` lets libVLC decide when to apply it, `yadif` is the mode.
        add("--deinterlace=-1")
        add("--deinterlace-mode=yadif")
        // Keep libVLC's native logging quiet.
        add("--quiet")
    }

/**
 * A reduced option set: network caching, user agent and quiet logging only.
 */
private fun buildMinimalVlcOptions(userAgent: String): ArrayList<String> =
    ArrayList<String>(4).apply {
        add("--network-caching=1500")
        add("--http-user-agent=$userAgent")
        add("--quiet")
    }

private fun mediaStatsReadable(media: IMedia): Boolean {
    if (media.isReleased) return false
    // Only a libVLC Media with a live native instance can be queried.
    val vlcMedia = media as? Media ?: return false
    // A zero native instance means the media can no longer be queried.
    return vlcMedia.instance != 0L
}

private fun unavailablePlaybackStats(): VlcPlaybackStats =
    VlcPlaybackStats("—", 0, 0, null, 0, null, null, 0, 0, 0, 0, 0, 0, 0L, 0L)

/**
 * Unlisted state codes are shown as "State n" rather than failing.
 */
private fun playerStateName(state: Int?): String = when (state) {
    null -> "—"
    0 -> "Idle"
    1 -> "Opening"
    3 -> "Playing"
    4 -> "Paused"
    5 -> "Stopped"
    6 -> "Ended"
    7 -> "Error"
    else -> "State $state"
}

/** Masks stream credentials in a URL. */
fun redactStreamUrl(url: String): String {
    // ?username=&password= query params
    var out = url.replace(
        Regex("(?i)(password=)[^&]*"),
        "$1***",
    )
    // http://host/live/<user>/<pass>/… and movie/series paths
    out = out.replace(
        Regex("(?i)(/(?:live|movie|series)/[^/]+/)[^/]+/"),
        "$1***/",
    )
    return out
}

/**
 * One-shot `GET` to see what the HTTP server returns for a stream URL.
 * Reports status and `Content-Type`, or the error message if the request fails.
 */
suspend fun probeStreamConnection(url: String, userAgent: String): String =
    withContext(Dispatchers.IO) {
      val client =
              OkHttpClient.Builder()
                      .connectTimeout(6, TimeUnit.SECONDS)
                      .readTimeout(6, TimeUnit.SECONDS)
                      .callTimeout(8, TimeUnit.SECONDS)
                      .build()
      val req =
              Request.Builder()
                      .url(url)
                      .header(
                              "User-Agent",
                              userAgent.ifBlank {
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
                              },
                      )
                      .header("Range", "bytes=0-1")
                      .get()
                      .build()
      runCatching {
        client.newCall(req).execute().use { resp ->
          val ct = resp.header("Content-Type") ?: "?"
          StreamHttpDiagnostics.annotate("HTTP ${resp.code} ${resp.message.ifBlank { "" }} · $ct".trim())
        }
      }.getOrElse { e ->
        StreamHttpDiagnostics.annotate("HTTP probe failed: ${e.message ?: e.javaClass.simpleName}")
      }
    }
