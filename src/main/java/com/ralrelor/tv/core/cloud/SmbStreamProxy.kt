/*
 * Runs a loopback HTTP server that lets a media player read SMB files by byte range. start binds
 * an ephemeral port and spawns an accept thread, and each accepted connection gets its own thread.
 * That thread parses the request line and Range header, checks the method, file id and config,
 * opens an SMB handle, writes a 200 or 206 header and copies the requested bytes. The running flag
 * and the open-socket set are shared by stop and every thread. Clearing the flag and closing the
 * sockets ends both the accept loop and any copy in progress. playUrl yields null until start has
 * succeeded.
 */
package com.ralrelor.tv.core.cloud

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Very small loopback HTTP server that streams SMB files to the player.
 *
 * The player pulls bytes with `Range:` requests; each request is translated
 * into reads on an SMB handle and streamed straight to the socket.
 *
 * Threading: one accept-loop daemon thread + one daemon thread per
 * connection, each with its own SMB handle.
 */
internal class SmbStreamProxy(
    private val configProvider: () -> SmbConfig?,
    private val api: SmbApi = SmbApi(),
) {
    companion object {
        private const val TAG = "SmbStreamProxy"
        private const val LOOPBACK = ""
        /**
         * Caps the request line plus headers; readRequestHeaders gives up and returns null once
         * this many bytes have been read.
         */
        private const val MAX_HEADER_BYTES = 16 * 1024
    }

    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    /**
     * Tracks live client sockets so stop can close them and unblock their threads; iteration must
     * hold the set's lock.
     */
    private val openSockets = Collections.synchronizedSet(HashSet<Socket>())

    /**
     * Bind to an ephemeral loopback port and start accepting connections.
     * Returns the base URL (e.g. "http://127.0.0.1:23456") or null when
     * the listener fails to start.
     */
    @Synchronized
    fun start(): String? {
        // A second start while running reuses the existing listener instead of binding another
        // port.
        if (running.get()) return baseUrl()
        return try {
            // Port 0 asks the OS for a free port, and the backlog is 8 pending connections.
            val ss = ServerSocket(0, 8, InetAddress.getByName(LOOPBACK))
            serverSocket = ss
            running.set(true)
            thread(
                name = "smb-proxy-accept",
                isDaemon = true,
            ) { acceptLoop(ss) }
            Log.i(TAG, "started port=${ss.localPort}")
            baseUrl()
        } catch (e: Exception) {
            Log.w(TAG, "start failed: ${e.message}")
            // Resets the flag and socket so a later start can retry from a clean state.
            stop()
            null
        }
    }

    @Synchronized
    fun stop() {
        running.set(false)
        // Closing the listener makes the blocked accept throw, which ends acceptLoop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        // A synchronized set still needs a manual lock for iteration, or concurrent add/remove
        // from connection threads could break forEach.
        synchronized(openSockets) {
            openSockets.forEach { runCatching { it.close() } }
            openSockets.clear()
        }
    }

    /** Full play URL for an SMB file. */
    fun playUrl(fileName: String): String? {
        // Null before start or after stop, since baseUrl reads the current server socket.
        val base = baseUrl() ?: return null
        return base + "/?" + "" + URLEncoder.encode(fileName, "UTF-8")
    }

    private fun baseUrl(): String? =
        serverSocket?.localPort?.let { "http://127.0.0.1:$it" }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            val client = try {
                ss.accept()
            } catch (e: Exception) {
                // accept throws when stop closes the listener, so this is the normal exit path.
                break
            }
            thread(name = "smb-proxy-conn", isDaemon = true) {
                openSockets.add(client)
                try {
                    // Errors from serve are swallowed so the cleanup in finally always runs and
                    // nothing escapes the thread.
                    runCatching { serve(client) }
                } finally {
                    openSockets.remove(client)
                    runCatching { client.close() }
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.tcpNoDelay = true
        val input: InputStream = socket.getInputStream()
        val out: OutputStream = socket.getOutputStream()

        // A null result (oversized, empty or truncated headers) closes the connection without any
        // reply.
        val (requestLine, rangeHeader) = readRequestHeaders(input) ?: return
        if (!requestLine.startsWith("GET")) {
            writeStatus(out, 405, "Method Not Allowed"); return
        }
        val fileName = parseFileId(requestLine)
        // Rejects any ".." path segment so a request cannot climb out of the configured share
        // path.
        if (fileName.isNullOrBlank() || hasParentSegment(fileName)) {
            writeStatus(out, 400, "Bad Request"); return
        }

        val config = configProvider() ?: run {
            writeStatus(out, 401, "Unauthorized"); return
        }

        // Open one SMB handle per request.
        try {
            // use closes the SMB handle on every exit path, including early breaks from the copy
            // loop.
            api.openRead(config, fileName).use { handle ->
                val size = handle.size
                val (start, end) = parseRange(rangeHeader, size)
                val contentLen = end - start + 1
                // Example: size 1000 and "bytes=100-" gives 100–999, so 206 with Content-Range
                // bytes 100-999/1000 and length 900; "bytes=0-" covers the whole file and is
                // answered 200.
                val isPartial = rangeHeader != null && (start > 0 || end < size - 1)
                val sb = StringBuilder()
                if (!isPartial) {
                    sb.append("HTTP/1.1 200 OK\r\n")
                } else {
                    sb.append("HTTP/1.1 206 Partial Content\r\n")
                    sb.append("Content-Range: bytes $start-$end/$size\r\n")
                }
                sb.append("Content-Type: ").append(contentType(fileName)).append("\r\n")
                sb.append("Content-Length: ").append(contentLen).append("\r\n")
                sb.append("Accept-Ranges: bytes\r\n")
                sb.append("Connection: close\r\n\r\n")
                out.write(sb.toString().toByteArray(Charsets.UTF_8))
                out.flush()

                val bufSize = 128 * 1024
                val buf = ByteArray(bufSize)
                var pos = start
                var remaining = contentLen
                // Checking running lets stop end a long transfer between chunks.
                while (running.get() && remaining > 0) {
                    val want = minOf(bufSize.toLong(), remaining).toInt()
                    // Reads at absolute offset pos; the handle may return more than want, so only
                    // min(read, want) is sent to keep the body within Content-Length.
                    val read = handle.read(buf, pos)
                    if (read < 0) break
                    val toWrite = minOf(read, want)
                    try {
                        out.write(buf, 0, toWrite)
                        out.flush()
                    } catch (_: Exception) {
                        // Player closed the connection mid-read; stop streaming.
                        break
                    }
                    pos += toWrite
                    remaining -= toWrite
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "proxy read error: ${e.message}")
            // Wrapped because the socket may already be closed by the player or by stop.
            runCatching { writeStatus(out, 502, "Bad Gateway") }
        }
    }

    private fun parseRange(rangeHeader: String?, size: Long): Pair<Long, Long> {
        // Without a Range header, or for a non-positive size, the whole file is served starting at
        // 0.
        if (rangeHeader == null || size <= 0L) return 0L to (size - 1L).coerceAtLeast(0)
        // "bytes=start-end" or "bytes=start-"
        val spec = rangeHeader.substringAfter("bytes=", "")
            .substringBefore(',')
            .trim()
        if (spec.isBlank()) return 0L to (size - 1)
        val dash = spec.indexOf('-')
        if (dash < 0) return 0L to (size - 1)
        val startStr = spec.substring(0, dash).trim()
        val endStr = spec.substring(dash + 1).trim()
        return if (startStr.isEmpty()) {
            // Suffix range: last N bytes
            val n = endStr.toLongOrNull() ?: return 0L to (size - 1)
            // Suffix form: size 1000 and "bytes=-200" gives 800–999; a suffix longer than the file
            // starts at 0.
            val s = (size - n).coerceAtLeast(0)
            s to (size - 1)
        } else {
            // Start is clamped into the file, and end into [start, size-1]: size 1000 and
            // "bytes=500-2000" gives 500–999; an unparseable start falls back to 0.
            val start = startStr.toLongOrNull()?.coerceIn(0, size - 1) ?: 0L
            val end = endStr.toLongOrNull()?.coerceIn(start, size - 1) ?: (size - 1)
            start to end
        }
    }

    private fun writeStatus(out: OutputStream, code: Int, msg: String) {
        // Sends an empty body with Connection: close, since each connection serves one request.
        val bytes = "HTTP/1.1 $code $msg\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .toByteArray(Charsets.UTF_8)
        out.write(bytes); out.flush()
    }

    private fun parseFileId(requestLine: String): String? {
        // The file id is taken from a parameter in the query string of the request target.
        val afterGet = requestLine.substringAfter(' ').substringBefore(' ')
        val query = afterGet.substringAfter('?', "")
        val param = query.split(*charArrayOf()).firstOrNull { it.startsWith("") } ?: return null
        val value = param.substringAfter("")
        // A malformed percent escape makes decode throw, which turns into null and then a 400.
        return runCatching { URLDecoder.decode(value, "UTF-8") }.getOrNull()
    }

    private fun hasParentSegment(path: String): Boolean =
        path.split('/', '\\').any { it.trim() == ".." }

    private fun contentType(name: String): String {
        // No dot yields an empty extension and octet-stream; matching ignores case, so "Film.MKV"
        // maps to Matroska.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mkv" -> "video/x-matroska"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "ts" -> "video/mp2t"
            "webm" -> ""
            else -> "application/octet-stream"
        }
    }

    private fun readRequestHeaders(input: InputStream): Pair<String, String?>? {
        val sb = StringBuilder()
        var requestLine: String? = null
        var rangeHeader: String? = null
        var prevCr = false
        var bytes = 0
        while (true) {
            // Reads one byte at a time so nothing past the blank line is consumed from the stream.
            val b = input.read()
            if (b < 0) break
            bytes++
            if (bytes > MAX_HEADER_BYTES) return null
            // Each byte becomes one char, so non-ASCII header bytes are not decoded as UTF-8.
            val ch = b.toChar()
            // Lines end only on CRLF; a CR is never kept in the line, and a bare LF stays as part
            // of it.
            if (ch == '\n' && prevCr) {
                val line = sb.toString()
                sb.setLength(0)
                prevCr = false
                if (line.isEmpty()) break
                if (requestLine == null) requestLine = line
                else if (line.startsWith("Range:", ignoreCase = true))
                    rangeHeader = line.substringAfter(':').trim()
                continue
            }
            prevCr = (ch == '\r')
            if (ch != '\r') sb.append(ch)
        }
        // End of stream before the blank line still returns a result if a full request line
        // arrived.
        return if (bytes > 0 && requestLine != null) requestLine to rangeHeader else null
    }
}
