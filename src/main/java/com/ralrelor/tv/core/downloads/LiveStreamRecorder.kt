/*
 * Records a live HTTP stream into a local file or a RecordingByteSink until a deadline in epoch
 * seconds, reconnecting whenever the stream stops. record and recordTo each loop the same way:
 * build a request, pass it to the matching streamUntilDeadlineOrEof overload, which copies 64 KiB
 * chunks until the deadline, EOF or cancellation, then pause briefly or back off. The copy loops
 * rewrap write failures with a "file:" or "cloud:" message prefix, so the outer loops rethrow
 * those instead of retrying. Cancellation is rethrown everywhere.
 */
package com.ralrelor.tv.core.downloads

import com.ralrelor.tv.core.xtream.XtreamApi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class LiveStreamRecorder(private val client: OkHttpClient = XtreamApi.defaultClient()) {

    /**
     * Records the stream into [destPath] until [endUtc] or the stream ends. Retries with backoff on failure.
     */
    suspend fun record(
        sourceUrl: String,
        destPath: String,
        endUtc: Long,
        userAgent: String?,
        onProgress: suspend (bytesWritten: Long) -> Unit
    ): Long = withContext(Dispatchers.IO) {
        val file = File(destPath)
        file.parentFile?.mkdirs()
        // The file is opened in append mode below, so an existing partial recording is extended
        // and progress counts start from its current length.
        var totalBytes = if (file.exists()) file.length() else 0L
        var attempt = 0
        FileOutputStream(file, true).use { fos ->
            while (coroutineContext.isActive) {
                val nowSec = System.currentTimeMillis() / 1000
                // endUtc is in seconds, so wall time is divided down to seconds before comparing.
                if (nowSec >= endUtc) break
                try {
                    val req = Request.Builder().url(sourceUrl).apply {
                        if (!userAgent.isNullOrBlank()) header("User-Agent", userAgent)
                    }.build()
                    val delta = streamUntilDeadlineOrEof(req, fos, endUtc) { b ->
                        totalBytes += b
                        onProgress(totalBytes)
                    }
                    // The inner copy loop may have stopped because the deadline passed, so this is
                    // checked again before sleeping and reconnecting.
                    if (System.currentTimeMillis() / 1000 >= endUtc) break
                    // Any bytes received on this connection reset the backoff and allow a
                    // reconnect after 500 ms.
                    if (delta > 0) {
                        attempt = 0
                        delay(500)
                    } else {
                        // Backoff doubles per failed attempt and is capped: attempts 0 to 3 wait
                        // 1, 2, 4 and 8 seconds, and from attempt 4 the 16 seconds is clamped to
                        // 10.
                        val backoff = (1 shl attempt.coerceAtMost(4)) * 1000L
                        delay(backoff.coerceAtMost(10_000))
                        attempt++
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IOException) {
                    // Local file write failures are not retried.
                    if (e.message?.startsWith("file:") == true) throw e
                    if (System.currentTimeMillis() / 1000 >= endUtc) break
                    val backoff = (1 shl attempt.coerceAtMost(4)) * 1000L
                    delay(backoff.coerceAtMost(10_000))
                    attempt++
                }
            }
        }
        totalBytes
    }

    /**
     * Same loop as record, but progress and the result come from the sink's own byte count, so
     * nothing is tracked locally here.
     */
    suspend fun recordTo(
        sourceUrl: String,
        sink: RecordingByteSink,
        endUtc: Long,
        userAgent: String?,
        onProgress: suspend (bytesWritten: Long) -> Unit
    ): Long = withContext(Dispatchers.IO) {
        var attempt = 0
        while (coroutineContext.isActive && System.currentTimeMillis() / 1000 < endUtc) {
            try {
                val req = Request.Builder().url(sourceUrl).apply {
                    if (!userAgent.isNullOrBlank()) header("User-Agent", userAgent)
                }.build()
                val delta = streamUntilDeadlineOrEof(req, sink, endUtc) {
                    onProgress(sink.acceptedBytes())
                }
                if (System.currentTimeMillis() / 1000 >= endUtc) break
                if (delta > 0) {
                    attempt = 0
                    delay(500)
                } else {
                    val backoff = (1 shl attempt.coerceAtMost(4)) * 1000L
                    delay(backoff.coerceAtMost(10_000))
                    attempt++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // Sink failures are not retried.
                if (e.message?.startsWith("cloud:") == true) throw e
                if (System.currentTimeMillis() / 1000 >= endUtc) break
                val backoff = (1 shl attempt.coerceAtMost(4)) * 1000L
                delay(backoff.coerceAtMost(10_000))
                attempt++
            }
        }
        sink.acceptedBytes()
    }

    private suspend fun streamUntilDeadlineOrEof(
        req: Request,
        out: OutputStream,
        endUtc: Long,
        onDelta: suspend (Long) -> Unit
    ): Long {
        client.newCall(req).execute().use { resp ->
            if (resp.code !in 200..299) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Empty body")
            val input = body.byteStream()
            val buf = ByteArray(64 * 1024)
            var sum = 0L
            while (coroutineContext.isActive) {
                if (System.currentTimeMillis() / 1000 >= endUtc) break
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends this connection; the caller then
                // decides whether to reconnect.
                if (n <= 0) break
                try {
                    out.write(buf, 0, n)
                } catch (e: IOException) {
                    // The "file:" prefix marks local write failures so record can tell them from
                    // network IOExceptions and rethrow instead of retrying.
                    throw IOException("file: ${e.message}", e)
                }
                sum += n
                onDelta(n.toLong())
            }
            // Returns only the bytes copied on this connection, so zero tells the caller to back
            // off.
            return sum
        }
    }

    private suspend fun streamUntilDeadlineOrEof(
        req: Request,
        sink: RecordingByteSink,
        endUtc: Long,
        onProgress: suspend () -> Unit
    ): Long {
        client.newCall(req).execute().use { resp ->
            if (resp.code !in 200..299) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Empty body")
            val input = body.byteStream()
            val buf = ByteArray(64 * 1024)
            val before = sink.acceptedBytes()
            while (coroutineContext.isActive) {
                if (System.currentTimeMillis() / 1000 >= endUtc) break
                val n = input.read(buf)
                if (n <= 0) break
                try {
                    sink.write(buf, 0, n)
                } catch (e: IOException) {
                    throw IOException("cloud: ${e.message}", e)
                }
                onProgress()
            }
            // The delta is measured from the sink's accepted-byte count before and after the
            // connection, not from the bytes read.
            return sink.acceptedBytes() - before
        }
    }
}
