package com.ralrelor.tv.core.player

import android.util.Log
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-process live-stream timeshift buffer. The incoming live bytes are
 * kept in a rolling window inside a RandomAccessFile ring, and served
 * to the player from a loopback HTTP server that answers byte-ranged
 * requests against a large fixed content length.
 *
 * The recorder pulls the upstream and reconnects with backoff when it
 * drops. If the upstream turns out to be HLS (by content type or URL),
 * recording stops and [onUnsupportedSource] fires so the caller can
 * play the source directly.
 */
class LiveTimeshiftBuffer(
    cacheDir: File,
    capacityBytes: Long,
    private val userAgent: String,
    private val extraHeaders: Map<String, String> = emptyMap(),
) {

    companion object {
        private const val TAG = "LiveTimeshift"

        /** Lower bound for the ring capacity. */
        private const val MIN_CAPACITY_BYTES = 8L * 1024 * 1024

        private const val READ_CHUNK = 64 * 1024

        /** Upper bound on the request header block read from a client. */
        private const val MAX_HEADER_BYTES = 16384

        /** The content length advertised to the player (4 TiB). The
         *  data actually kept is bounded by `capacity'; this is only
         *  what the response headers report. */
        private const val ADVERTISED_LENGTH: Long = 4L * 1024 * 1024 * 1024 * 1024

        private const val LOOPBACK = ""
        private const val BUFFER_DIR = "live-timeshift"

        /** Bitrate assumed for the stream (~1.5 MB/s) until enough
         *  data has been recorded to measure it. */
        private const val DEFAULT_BYTES_PER_SEC: Long = 1_500_000L

        /**
         * Best-effort cleanup of ring files left behind when the
         * process died without reaching `stop()`. Those files linger
         * in `cache/live-timeshift/` and keep their pre-sized
         * capacity on disk.
         */
        fun cleanupOrphanFiles(cacheDir: File) {
            try {
                val dir = File(cacheDir, BUFFER_DIR)
                if (!dir.isDirectory) return
                var reaped = 0
                dir.listFiles()?.forEach { f ->
                    runCatching { f.delete() }.onSuccess { if (it) reaped++ }
                }
                if (reaped > 0) Log.i(TAG, "cleanupOrphanFiles removed $reaped file(s)")
            } catch (_: Throwable) { /* best-effort */ }
        }

        /**
         * True when [contentType] (typically the HTTP `Content-Type:'
         * header from the provider) names an HLS playlist. The ring
         * buffer only records plain byte streams.
         */
        fun isHlsContentType(contentType: String?): Boolean {
            if (contentType == null) return false
            val c = contentType.substringBefore(';').trim().lowercase()
            return c == "application/vnd.apple.mpegurl" ||
                c == "application/x-mpegurl" ||
                c == "audio/mpegurl" ||
                c == "audio/x-mpegurl" ||
                c == "vnd.apple.mpegurl"
        }

        /** Path-based HLS check (query and fragment stripped), used
         *  alongside [isHlsContentType]. */
        fun isHlsUrl(url: String): Boolean {
            val path = url.substringBefore('#').substringBefore('?').trimEnd('/')
            return path.endsWith("", ignoreCase = true) ||
                path.endsWith("", ignoreCase = true)
        }
    }

    private val cacheDir = cacheDir
    private val capacity: Long = capacityBytes.coerceAtLeast(MIN_CAPACITY_BYTES)

    // ------------------------------------------------------------------
    //  State
    // ------------------------------------------------------------------

    private val running = AtomicBoolean(false)

    /** Fired when the upstream stream ends or errors out and the
     *  recorder thread needs a fresh connection. */
    @Volatile var onUpstreamDisconnect: (() -> Unit)? = null

    /** Fired once the buffer finds the upstream is HLS and stops
     *  recording — the caller should play the source directly. */
    @Volatile var onUnsupportedSource: (() -> Unit)? = null

    /** Fired when the recorder observes an HTTP non-2xx response or a
     *  read error on the upstream. */
    @Volatile var onUpstreamTrouble: (() -> Unit)? = null

    /** Optional tap into the diagnostics log. Buffer connect, reconnect
     *  and error events are reported here. */
    @Volatile var onLog: ((String) -> Unit)? = null

    /** Safe invoker: any exception a caller's callback throws is
     *  swallowed so a UI bug can't wedge the recorder. */
    private fun emitLog(line: String) {
        try { onLog?.invoke(line) } catch (_: Throwable) {}
    }

    private var serverSocket: ServerSocket? = null
    private var acceptor: Thread? = null
    private var recorder: Thread? = null

    private var ringFile: File? = null
    private var raf: RandomAccessFile? = null

    private val lock = ReentrantLock()
    private val dataAvailable = lock.newCondition()

    @Volatile private var totalWritten: Long = 0L
    @Volatile private var upstreamUrl: String = ""
    @Volatile private var swapRequested: Boolean = false

    /** Latest upstream Content-Type we saw. Replayed onto every outbound
     *  response so the player picks the matching format. Null until
     *  the first upstream response arrives. */
    @Volatile private var upstreamContentType: String? = null

    /** Wall-clock ms at which recording started. Used to derive a
     *  bytes-per-second estimate for [estimatedBytesPerSecond]. */
    @Volatile private var recordStartMs: Long = 0L

    /** If >= 0, the next client connection should start at this
     *  absolute byte offset instead of the requested one. Cleared
     *  after use. */
    @Volatile private var resumeStartByte: Long = -1L

    /** Client sockets handed off to a serve thread. Tracked so
     *  `stop()` can actively close their connections instead of
     *  waiting for the player to notice on its next read. */
    private val openSockets: MutableSet<Socket> =
        Collections.synchronizedSet(HashSet<Socket>())

    /** Separate HTTP client for the upstream so we can:
     *    1. Set a connect timeout of 15 s for the handshake.
     *    2. Disable the read timeout entirely — live streams are
     *       long-lived and silence is normal on a quiet channel.
     *    3. Keep retry on connection failure enabled.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Currently active upstream call — held so `swapUpstream` and
     *  `stop` can cancel it without waiting on the stream's end. */
    @Volatile private var currentCall: Call? = null

    /** The content-length advertised to the player. See
     *  [ADVERTISED_LENGTH]. */
    val advertisedLength: Long get() = ADVERTISED_LENGTH

    // ------------------------------------------------------------------
    //  Lifecycle
    // ------------------------------------------------------------------

    /**
     * Starts the recorder + the loopback server.
     *
     * Returns the loopback URL (`http://127.0.0.1:PORT/live`) the
     * player should load, or null if setup failed. Returns immediately;
     * the recorder connects to the upstream in the background.
     */
    fun start(upstreamUrl: String): String? {
        if (running.get()) return localUrl()

        return try {
            val dir = File(cacheDir, BUFFER_DIR).apply { mkdirs() }
            val file = File(dir, "live-${System.nanoTime()}")
            val ring = RandomAccessFile(file, "")
            // Pre-size the ring file to its full capacity.
            ring.setLength(capacity)
            raf = ring
            ringFile = file

            val sock = ServerSocket(0, 8, InetAddress.getByName(LOOPBACK))
            serverSocket = sock
            running.set(true)
            recordStartMs = System.currentTimeMillis()

            this.upstreamUrl = upstreamUrl
            swapRequested = false
            acceptor = thread(name = "live-ts-accept", isDaemon = true) { acceptLoop(sock) }
            recorder = thread(name = "live-ts-record", isDaemon = true) { recordLoop() }

            Log.i(TAG, "started capacity=${capacity / (1024 * 1024)}MB port=${sock.localPort}")
            localUrl()
        } catch (e: Exception) {
            Log.w(TAG, "start failed: ${e.message}")
            stop()
            null
        }
    }

    fun stop() {
        running.set(false)
        // Wake anyone waiting in `readInto` so serve threads exit
        // cleanly instead of hanging on a Condition.await with
        // no one to write data.
        lock.withLock { dataAvailable.signalAll() }
        // Cancel any active upstream HTTP call so the recorder thread's
        // blocking `execute()` returns right away.
        runCatching { currentCall?.cancel() }
        currentCall = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Actively close every open client socket before the ring
        // file is closed below.
        synchronized(openSockets) {
            openSockets.forEach { runCatching { it.close() } }
            openSockets.clear()
        }
        runCatching { recorder?.interrupt() }
        recorder = null
        acceptor = null
        lock.withLock {
            runCatching { raf?.close() }
            raf = null
        }
        runCatching { ringFile?.delete() }
        ringFile = null
    }

    /** URL the player should load. `null` while the server isn't
     *  listening (pre-start or post-stop). */
    private fun localUrl(): String? {
        val port = serverSocket?.localPort ?: return null
        return "http://127.0.0.1:$port/live"
    }

    /**
     * Points the buffer at a different upstream URL without tearing down
     * the loopback server or the ring file. The current upstream call
     * is cancelled and the recorder reconnects at the new URL.
     *
     * Caveats:
     * - The ring still holds bytes from the old upstream until they
     *   are overwritten.
     * - If the new upstream is HLS, the recorder fires
     *   [onUnsupportedSource] and stops recording.
     */
    fun swapUpstream(newUrl: String) {
        if (!running.get()) return
        if (newUrl.isBlank()) return
        if (newUrl == upstreamUrl) return
        Log.i(TAG, "swapUpstream → ${newUrl.take(64)}")
        upstreamUrl = newUrl
        swapRequested = true
        // Cancel the current upstream call so the recorder's blocking
        // read returns immediately; the read timeout is disabled.
        runCatching { currentCall?.cancel() }
    }

    /**
     * Arms a one-shot resume. The NEXT client connect without a
     * non-zero Range start will begin at [byteOffset], clamped to
     * the bytes still held in the ring.
     */
    fun resumeNextConnectionAt(byteOffset: Long) {
        // Clamp to [oldest, head] so a stale offset doesn't ask for
        // data we haven't recorded or have already evicted from the
        // ring.
        val head = totalWritten
        val oldest = (head - capacity).coerceAtLeast(0L)
        resumeStartByte = byteOffset.coerceIn(oldest, head)
    }

    /** Total bytes recorded since `start()`. */
    fun headBytes(): Long = totalWritten

    /**
     * Oldest byte offset still retrievable from the ring. Anything
     * before this has been overwritten and can't be served.
     */
    fun oldestBytes(): Long = (totalWritten - capacity).coerceAtLeast(0L)

    /**
     * Estimate of the stream's byte-throughput, in bytes per second,
     * averaged since recording started. Returns
     * [DEFAULT_BYTES_PER_SEC] until at least 2 s of recording have
     * passed.
     */
    fun estimatedBytesPerSecond(): Long {
        val started = recordStartMs
        val written = totalWritten
        if (started <= 0L || written <= 0L) return DEFAULT_BYTES_PER_SEC
        val durMs = System.currentTimeMillis() - started
        if (durMs < 2_000) return DEFAULT_BYTES_PER_SEC
        return (written * 1000L / durMs).coerceAtLeast(1L)
    }

    // ------------------------------------------------------------------
    //  Recorder thread
    // ------------------------------------------------------------------

    private fun recordLoop() {
        val buf = ByteArray(READ_CHUNK)
        var backoff = 500L
        var everHadData = false
        while (running.get()) {
            // Read upstreamUrl fresh on every reconnect iteration so
            // `swapUpstream` can take effect on the very next pass.
            val url = upstreamUrl
            try {
                val req = Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .apply { extraHeaders.forEach { (k, v) -> header(k, v) } }
                    .build()
                val call = client.newCall(req)
                currentCall = call
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "upstream HTTP ${resp.code}")
                        emitLog(StreamHttpDiagnostics.annotate(
                            "Live buffer: upstream HTTP ${resp.code} — retrying in ${backoff}"))
                        notifyTrouble()
                        notifyDisconnect()
                        sleepBackoff(backoff); backoff = (backoff * 2).coerceAtMost(8_000L); return@use
                    }
                    // Bail early on HLS; the caller plays the source
                    // URL directly.
                    val ct = resp.header("Content-Type")
                    if (isHlsContentType(ct) || isHlsUrl(resp.request.url.toString())) {
                        Log.i(TAG, "upstream is HLS — timeshift buffer not applicable")
                        emitLog("Live buffer: HLS source — buffering disabled, playing direct")
                        runCatching { onUnsupportedSource?.invoke() }
                        return
                    }

                    upstreamContentType = ct
                    if (everHadData) {
                        emitLog("Live buffer: upstream reconnected")
                    } else {
                        emitLog("Live buffer: upstream connected")
                    }
                    backoff = 500L
                    everHadData = true
                    val body = resp.body?.byteStream()
                    if (body != null) {
                        while (running.get() && !swapRequested) {
                            val n = body.read(buf)
                            if (n < 0) {
                                // Clean EOF — server closed the connection.
                                // Treat as an upstream drop and reconnect.
                                emitLog("Live buffer: upstream stream ended — reconnecting")
                                notifyDisconnect()
                                break
                            }
                            if (n > 0) append(buf, n)
                        }
                    }
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                if (!running.get()) return
                // A call cancelled by `swapUpstream` isn't a real
                // disconnect, so don't report it.
                if (!swapRequested) {
                    Log.w(TAG, "upstream read error: ${e.message}")
                    // Surface the exception's message (or class) in
                    // the diagnostics log.
                    emitLog(StreamHttpDiagnostics.annotate(
                        "Live buffer: upstream disconnected (${e.message ?: e.javaClass.simpleName}) — reconnecting"))
                    notifyTrouble()
                    notifyDisconnect()
                    sleepBackoff(backoff); backoff = (backoff * 2).coerceAtMost(8_000L)
                }
            }
            // A freshly-armed swap isn't a failure state: reset the
            // backoff so the replacement call connects at full speed.
            if (swapRequested) {
                swapRequested = false
                backoff = 500
            }
        }
    }

    /** Invokes [onUpstreamTrouble], swallowing callback exceptions. */
    private fun notifyTrouble() {
        try { onUpstreamTrouble?.invoke() } catch (_: Throwable) {}
    }

    /** Invokes [onUpstreamDisconnect], swallowing callback exceptions. */
    private fun notifyDisconnect() {
        try { onUpstreamDisconnect?.invoke() } catch (_: Throwable) {}
    }

    private fun sleepBackoff(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    private fun append(data: ByteArray, len: Int) {
        lock.withLock {
            val r = raf ?: return
            var srcOff = 0
            var remaining = len
            while (remaining > 0) {
                val writePos = totalWritten % capacity
                val room = capacity - writePos
                val n = minOf(remaining.toLong(), room).toInt()
                r.seek(writePos)
                r.write(data, srcOff, n)
                totalWritten += n
                srcOff += n
                remaining -= n
            }
            dataAvailable.signalAll()
        }
    }

    // ------------------------------------------------------------------
    //  Accept + serve loop
    // ------------------------------------------------------------------

    private fun acceptLoop(sock: ServerSocket) {
        while (running.get()) {
            val client = try { sock.accept() } catch (_: Exception) { break }
            thread(name = "live-ts-conn", isDaemon = true) { runCatching { serve(client) } }
        }
    }

    private fun serve(socket: Socket) {
        // Track before `use` so `stop()` can tear this socket down
        // while the serve thread is parked inside its read loop.
        openSockets.add(socket)
        try {
            serveConnection(socket)
        } finally {
            openSockets.remove(socket)
            runCatching { socket.close() }
        }
    }

    private fun serveConnection(socket: Socket): Unit = socket.use { s ->
        s.tcpNoDelay = true
        val input = s.getInputStream()
        val out = s.getOutputStream()
        // Only the request line and the `Range:` header matter here.
        val (requestLine, rangeHeader) = readRequestHeaders(input) ?: return
        if (!requestLine.startsWith("GET")) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".toByteArray())
            out.flush(); return
        }

        val seekAbs = parseRangeStart(rangeHeader)
        // An offset armed by `resumeNextConnectionAt` is used when the
        // player asked for no Range or a zero start, and is consumed
        // once used. The saved value was clamped to `[oldest, head]`.
        val resumeOverride = resumeStartByte
        val resumed = if (resumeOverride >= 0 && (seekAbs == null || seekAbs == 0L)) {
            resumeStartByte = -1L
            resumeOverride
        } else null
        var readAbs: Long = (resumed ?: seekAbs ?: 0L).coerceAtLeast(0L)

        val partial = seekAbs != null || resumed != null
        writeResponseHeaders(out, partial, readAbs)

        val chunk = ByteArray(READ_CHUNK)
        while (running.get()) {
            val res = readInto(readAbs, chunk) ?: break
            val (abs, n) = res
            readAbs = abs
            if (n <= 0) break
            try {
                out.write(chunk, 0, n)
                out.flush()
            } catch (_: Exception) { break }
        }
    }

    /** Read at [absOffset], blocking until data is available or the
     *  server is shutting down. Returns `(newOffset, bytesRead)` or
     *  `null` on shutdown. */
    private fun readInto(absOffset: Long, out: ByteArray): Pair<Long, Int>? {
        lock.lock()
        try {
            val r = raf ?: return null
            while (running.get() && absOffset >= totalWritten) {
                dataAvailable.await(2, TimeUnit.SECONDS)
            }
            if (!running.get()) return null

            val oldest = (totalWritten - capacity).coerceAtLeast(0L)
            val absStart = if (absOffset < oldest) oldest else absOffset
            val available = totalWritten - absStart
            if (available <= 0) return absStart to 0

            val ringPos = absStart % capacity
            val toRead = minOf(out.size.toLong(), available, capacity - ringPos).toInt()
            r.seek(ringPos)
            r.readFully(out, 0, toRead)
            return (absStart + toRead) to toRead
        } finally {
            lock.unlock()
        }
    }

    private fun writeResponseHeaders(out: OutputStream, partial: Boolean, startAbs: Long) {
        // Echo the upstream's Content-Type so the player picks the
        // right format; fall back to `video/mp2t' when the upstream
        // didn't send one.
        val ct = upstreamContentType?.takeIf { it.isNotBlank() } ?: "video/mp2t"
        val head = buildString {
            if (partial) {
                // 206 with `Content-Length` set to the remaining
                // advertised bytes.
                append("HTTP/1.1 206 Partial Content\r\n")
                append("Content-Range: bytes $startAbs-${ADVERTISED_LENGTH - 1}/${ADVERTISED_LENGTH}\r\n")
                append("Content-Length: ${ADVERTISED_LENGTH - startAbs}\r\n")
            } else {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Length: $ADVERTISED_LENGTH\r\n")
            }
            append("Content-Type: $ct\r\n")
            append("Accept-Ranges: bytes\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        out.write(head.toByteArray())
        out.flush()
    }

    // ------------------------------------------------------------------
    //  Request header parsing
    // ------------------------------------------------------------------

    /** Reads the header block and returns `(requestLine, rangeValue)`
     *  where `rangeValue` is the raw `Range:` header value (or null).
     *  Returns null if nothing was read, no request line arrived, or
     *  the block exceeds [MAX_HEADER_BYTES]. */
    private fun readRequestHeaders(input: InputStream): Pair<String, String?>? {
        var lineBuf = StringBuilder()
        var requestLine: String? = null
        var rangeHeader: String? = null
        var sawAnyByte = false
        var prevCR = false
        var consumed = 0
        while (true) {
            val b = input.read()
            if (b < 0) break
            sawAnyByte = true
            consumed++
            if (consumed > MAX_HEADER_BYTES) return null
            val ch = b.toChar()
            if (ch == '\n' && prevCR) {
                val line = lineBuf.toString().trimEnd('\r')
                lineBuf = StringBuilder()
                if (line.isEmpty()) break
                if (requestLine == null) {
                    requestLine = line
                } else if (line.startsWith("Range:", ignoreCase = true)) {
                    rangeHeader = line.substringAfter(':').trim()
                }
                prevCR = false
                continue
            }
            prevCR = (ch == '\r')
            if (ch != '\r') lineBuf.append(ch)
        }
        return if (sawAnyByte && requestLine != null) requestLine to rangeHeader else null
    }

    /**
     * Parse the starting byte offset from a standard HTTP
     * `Range: bytes=N-M` header value.
     *
     * Returns the `N` (start byte) on success; null if the header
     * is missing or can't be interpreted.
     */
    private fun parseRangeStart(header: String?): Long? {
        if (header == null) return null
        val raw = header.substringAfter("bytes=", "").substringBefore(',').trim()
        if (raw.isEmpty()) return null
        return raw.substringBefore('-').trim().toLongOrNull()
    }
}
