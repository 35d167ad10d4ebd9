package com.ralrelor.tv.core.lansetup

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.concurrent.thread

/**
 * The in-app HTTP server a phone on the same LAN opens to send a playlist.
 *
 * Listens on the detected LAN address (loopback when there is none) on a free port; every
 * request goes through [LanSetupHttp]. A successful apply with `finish` ends the session.
 */
class LanSetupServer(
    private val applyPlaylist: (LanSetupPlaylistInput) -> LanSetupApplyResult,
    private val listener: Listener,
) {
    open class Listener {
        open fun onStatus(message: String, busy: Boolean) {}
        open fun onResult(result: LanSetupApplyResult) {}
        open fun onFinished() {}
    }

    private val token = newToken()
    private val lock = Any()

    @Volatile private var socket: ServerSocket? = null
    @Volatile private var finished = false

    /** Binds the socket and starts accepting; blocking, call off the main thread. */
    fun start(): LanSetupStart {
        val lan = LanAddresses.detect()
            ?: LanAddress(InetAddress.getLoopbackAddress().hostAddress ?: "127.0.0.1", LanLink.OTHER)
        val server = try {
            ServerSocket(0, 8, InetAddress.getByName(lan.ipv4))
        } catch (e: IOException) {
            return LanSetupStart.Failed("Could not start the setup page: ${e.message ?: "socket error"}")
        }
        socket = server
        thread(name = "LanSetupServer", isDaemon = true) { acceptLoop(server) }
        val port = server.localPort
        return LanSetupStart.Ready(
            LanSetupAdvertisement(
                lanAddress = lan.ipv4,
                link = lan.link,
                port = port,
                pageUrl = "http://${lan.ipv4}:$port/setup?t=$token",
            ),
        )
    }

    fun stop() {
        val server = socket
        socket = null
        runCatching { server?.close() }
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val conn = try {
                server.accept()
            } catch (_: IOException) {
                break
            }
            thread(name = "LanSetupServer-conn", isDaemon = true) { handle(conn) }
        }
    }

    private fun handle(conn: Socket) {
        try {
            conn.use { s ->
                s.soTimeout = READ_TIMEOUT_MS
                val request = LanSetupHttp.read(s.getInputStream()) ?: return
                if (request.method == "POST") listener.onStatus("Receiving the playlist from your phone…", true)
                // One submission at a time, so a second POST sees the first one's finish.
                val response = synchronized(lock) {
                    LanSetupHttp.route(request, token, finished, applyPlaylist).also {
                        if (it.finish) finished = true
                    }
                }
                response.attempt?.let { listener.onResult(it) }
                val head = "HTTP/1.1 ${response.status} ${response.reason}\r\n" +
                    "Content-Type: ${response.contentType}\r\n" +
                    "Content-Length: ${response.body.size}\r\n" +
                    "Connection: close\r\n\r\n"
                s.getOutputStream().apply {
                    write(head.toByteArray(Charsets.ISO_8859_1))
                    write(response.body)
                    flush()
                }
                if (response.finish) listener.onFinished()
            }
        } catch (_: IOException) {
        }
    }

    private companion object {
        const val READ_TIMEOUT_MS = 15_000
        const val TOKEN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"

        /** 32 random characters, the length [LanSetupHttp.tokenMatches] requires. */
        fun newToken(): String {
            val random = SecureRandom()
            return String(CharArray(32) { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] })
        }
    }
}
