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
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A small loopback HTTP proxy that lets a media player stream Google Drive files.
 *
 * It runs a `ServerSocket` on a random loopback port that:
 *
 *  1. Accepts a GET request (optionally with a Range header) for a given Drive file id.
 *  2. Obtains the current access token from [tokenProvider].
 *  3. Forwards the request to [GoogleDriveApi.mediaUrl] via OkHttp with an `Authorization` header.
 *  4. Streams the status, selected headers (`Content-Type`, `Content-Length`, `Content-Range`,
 *     `Accept-Ranges`) and body back to the client.
 *
 * No data is stored locally. Range requests are passed straight through.
 */
class CloudStreamProxy(
    private val tokenProvider: () -> String?,
    private val api: GoogleDriveApi = GoogleDriveApi()
) {

    companion object {
        private const val TAG = "CloudStreamProxy"
        private const val LOOPBACK = ""
        private const val MAX_HEADER_BYTES = 16 * 1024
    }

    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null

    // Track open client connections so [stop] can force-close them. Closing
    // [serverSocket] only unblocks the accept() loop; without this, an in-flight
    // [serve] loop on an already-accepted socket keeps streaming until upstream
    // finishes or times out.
    private val openSockets: MutableSet<Socket> =
        Collections.synchronizedSet(HashSet())

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Starts the proxy on a random loopback port. Idempotent.
     * @return Base URL of the proxy (e.g. "http://127.0.0.1:54321"), or null on failure.
     */
    @Synchronized
    fun start(): String? {
        if (running.get()) return baseUrl()
        return try {
            val s = ServerSocket(0, 8, InetAddress.getByName(LOOPBACK))
            serverSocket = s
            running.set(true)
            thread(name = "cloud-proxy-accept", isDaemon = true) { acceptLoop(s) }
            Log.i(TAG, "started port=${s.localPort}")
            baseUrl()
        } catch (e: Exception) {
            Log.w(TAG, "start failed: ${e.message}")
            stop()
            null
        }
    }

    @Synchronized
    fun stop() {
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Force-close every in-flight client socket so `serve()` threads unwind
        // immediately instead of streaming the rest of the file from upstream.
        synchronized(openSockets) {
            for (s in openSockets) runCatching { s.close() }
            openSockets.clear()
        }
    }

    /**
     * Build a playback URL for a given Drive file id that the player can load.
     */
    fun playUrl(fileId: String): String? {
        val base = baseUrl() ?: return null
        return base + "/?" + "" + URLEncoder.encode(fileId, "UTF-8")
    }

    private fun baseUrl(): String? = serverSocket?.localPort?.let { "http://127.0.0.1:$it" }

    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            val socket = try {
                server.accept()
            } catch (_: Exception) {
                break
            }
            thread(name = "cloud-proxy-conn", isDaemon = true) {
                openSockets.add(socket)
                try {
                    runCatching { serve(socket) }
                } finally {
                    openSockets.remove(socket)
                    runCatching { socket.close() }
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.tcpNoDelay = true
        val input = socket.getInputStream()
        val output = socket.getOutputStream()

        // Parse the request line and the optional Range header
        val headers = readRequestHeaders(input) ?: return
        val requestLine = headers.first
        val rangeHeader = headers.second
        if (!requestLine.startsWith("GET")) {
            writeStatus(output, 405, "Method Not Allowed")
            return
        }
        val fileId = parseFileId(requestLine)
        if (fileId.isNullOrBlank()) {
            writeStatus(output, 400, "Bad Request")
            return
        }
        val token = tokenProvider()
        if (token.isNullOrBlank()) {
            writeStatus(output, 401, "Unauthorized")
            return
        }

        val target = api.mediaUrl(fileId)
        val req = Request.Builder()
            .url(target)
            .header("Authorization", "Bearer $token")
            .apply { if (rangeHeader != null) header("Range", rangeHeader) }
            .get()
            .build()

        try {
            client.newCall(req).execute().use { response ->
                // Write status line
                val statusLine =
                    "HTTP/1.1 ${response.code} ${response.message.ifBlank { "" }}\r\n"
                val sb = StringBuilder(statusLine)
                // Pass through select headers
                copyHeader(response, sb, "Content-Type")
                copyHeader(response, sb, "Content-Length")
                copyHeader(response, sb, "Content-Range")
                copyHeader(response, sb, "Accept-Ranges")
                sb.append("Connection: close\r\n\r\n")
                output.write(sb.toString().toByteArray(Charsets.UTF_8))
                output.flush()

                val body = response.body?.byteStream() ?: return@use
                val buffer = ByteArray(64 * 1024)
                while (running.get()) {
                    val n = body.read(buffer)
                    if (n < 0) break
                    try {
                        output.write(buffer, 0, n)
                        output.flush()
                    } catch (_: Exception) {
                        // client disconnected
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "proxy upstream error: ${e.message}")
            runCatching { writeStatus(output, 502, "Bad Gateway") }
        }
    }

    private fun copyHeader(response: Response, sb: StringBuilder, name: String) {
        val v = response.header(name)
        if (v != null) sb.append(name).append(": ").append(v).append("\r\n")
    }

    private fun writeStatus(out: OutputStream, code: Int, msg: String) {
        val s = "HTTP/1.1 $code $msg\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        out.write(s.toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /**
     * Extracts the file id (URL-decoded) from the query string of the HTTP request line.
     */
    private fun parseFileId(requestLine: String): String? {
        val path = requestLine.substringAfter(' ').substringBefore(' ')
        val param = path.substringAfter('?', "")
            .split(*charArrayOf())
            .firstOrNull { it.startsWith("") }
            ?: return null
        val encoded = param.substringAfter("")
        return runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrNull()
    }

    /** Returns (requestLine, optional Range header value). */
    private fun readRequestHeaders(input: InputStream): Pair<String, String?>? {
        var requestLine: String? = null
        var rangeHeader: String? = null
        var bytesRead = 0
        var sawAny = false
        val current = StringBuilder()
        var lastWasCr = false
        while (true) {
            val b = input.read()
            if (b < 0) break
            sawAny = true
            bytesRead++
            if (bytesRead > MAX_HEADER_BYTES) return null
            val ch = b.toChar()
            if (lastWasCr && ch == '\n') {
                val line = current.toString().trimEnd(*charArrayOf())
                current.clear()
                if (line.isEmpty()) break // end of headers
                if (requestLine == null) requestLine = line
                else if (line.startsWith("Range:", ignoreCase = true)) {
                    rangeHeader = line.substringAfter(':').trim()
                }
                lastWasCr = false
                continue
            }
            lastWasCr = ch == '\r'
            if (ch != '\r') current.append(ch)
        }
        if (!sawAny || requestLine == null) return null
        return Pair(requestLine, rangeHeader)
    }
}
