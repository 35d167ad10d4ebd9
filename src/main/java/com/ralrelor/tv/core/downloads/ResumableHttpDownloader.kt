package com.ralrelor.tv.core.downloads

import com.ralrelor.tv.core.xtream.XtreamApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

/**
 * Resumable HTTP download. Uses HTTP Range requests to continue from the last
 * written byte of an existing partial file instead of re-downloading the whole file.
 */
class ResumableHttpDownloader(
    private val client: OkHttpClient = XtreamApi.defaultClient(),
) {

    /**
     * Download [sourceUrl] to [destPath], optionally continuing from a partial file.
     * Progress callbacks are throttled while reading, with a final call when the
     * stream ends.
     *
     * Callback receives (totalBytesWrittenToFile, totalBytesIfKnown).
     * Throws IOException on a non-2xx response, an empty body or a lost connection.
     */
    /** [expectedTotalBytes] — caller-supplied total size. Used to skip the request
     *  when the existing file is already complete, and as the reported total when
     *  the server sends no Content-Length. */
    suspend fun download(
        sourceUrl: String,
        destPath: String,
        userAgent: String?,
        expectedTotalBytes: Long? = null,
        onProgress: suspend (downloaded: Long, total: Long?) -> Unit,
    ): Long = withContext(Dispatchers.IO) {
        val dest = File(destPath).apply { parentFile?.mkdirs() }
        // The existing file length becomes the Range offset, so the file must hold a correct
        // prefix of the resource.
        val existingOnStart = if (dest.exists()) dest.length() else 0L
        var alreadyHave = existingOnStart

        // Already complete vs expected total? Skip a re-download round-trip.
        if (expectedTotalBytes != null && alreadyHave > 0L && alreadyHave >= expectedTotalBytes) {
            onProgress(alreadyHave, expectedTotalBytes)
            return@withContext alreadyHave
        }

        val reqBuilder = Request.Builder().url(sourceUrl)
        if (!userAgent.isNullOrBlank()) reqBuilder.header("User-Agent", userAgent)
        if (alreadyHave > 0L) reqBuilder.header("Range", "bytes=$alreadyHave-")

        client.newCall(reqBuilder.build()).execute().use { resp ->
            if (resp.code !in 200..299) throw IOException("Download failed — HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Empty body from $sourceUrl")
            val serverHonoredRange = resp.code == 206
            // The server ignored the Range header and sends the full file, so
            // throw the partial file away and start fresh.
            if (alreadyHave > 0L && !serverHonoredRange) {
                alreadyHave = 0L
                // Deleting here matters because the file is reopened without truncation; a stale
                // tail longer than the new full body would otherwise survive.
                dest.delete()
            }
            // Total = bytes we'll actually download (content-length) + what we already had.
            // Falls back to the caller-supplied expectedTotalBytes when the server omits
            // Content-Length.
            val remoteLen = body.contentLength().takeIf { it > 0 }
            // Example: 1000 bytes on disk and a 206 with Content-Length 500 gives 1500; a 200 with
            // 1500 gives 1500 directly.
            val totalKnown = when {
                remoteLen == null -> expectedTotalBytes
                serverHonoredRange -> alreadyHave + remoteLen
                else -> remoteLen
            }

            // Mode "rw" creates the file if missing and never truncates, so writing starts at
            // alreadyHave and anything past the last write would stay in place.
            RandomAccessFile(dest, "rw").use { raf ->
                raf.seek(alreadyHave)
                val buf = ByteArray(64 * 1024)
                var written = alreadyHave
                // Starting at 0 makes the first chunk report at once.
                var lastReportMs = 0L
                val input = body.byteStream()
                while (true) {
                    val n = try {
                        input.read(buf)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: IOException) {
                        // Rethrow with the byte count; the written part stays on disk
                        // so a later call can resume from it.
                        throw IOException("Connection lost after $written bytes: ${e.message}", e)
                    }
                    if (n <= 0) break
                    raf.write(buf, 0, n)
                    written += n
                    val now = System.currentTimeMillis()
                    // Throttle progress callbacks to at most one per 150 ms.
                    if (now - lastReportMs >= 150) {
                        onProgress(written, totalKnown)
                        lastReportMs = now
                    }
                }
                onProgress(written, totalKnown)
                // Includes bytes kept from earlier calls, not just this response.
                written
            }
        }
    }
}
