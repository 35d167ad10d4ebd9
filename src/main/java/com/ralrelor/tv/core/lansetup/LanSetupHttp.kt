/*
 * Handles a small HTTP/1.1 exchange over raw streams so a phone on the same network can add a
 * playlist. read turns an InputStream into a ParsedRequest: it reads bytes up to the blank line,
 * splits out the request line, query and headers, then reads exactly Content-Length body bytes.
 * route maps method and path to a PendingResponse built by json or html. GET routes check the
 * token from the t query parameter, and POST checks the token in the JSON body. The object keeps
 * no state, so the caller must run read before route for each connection and pass in the expected
 * token, the finished flag and the apply callback.
 */
package com.ralrelor.tv.core.lansetup

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * HTTP/1.1 handling for the LAN setup server.
 *
 * Parsing, token check and JSON shape are plain functions over [InputStream]/[ByteArray].
 *
 * Routes:
 *  - `GET  /` or `GET /setup` (with `t=<token>`) → the setup page (loads the setup script bundle).
 *  - `GET  /api/status` (with `t=<token>`) → `{ ok:true, message:"ready"|"complete" }`.
 *  - `POST /api/playlist` → `{token,type,label,portal,username,password,url,mac,extraEpgs}`
 *    → handed to the apply callback; `finish` is taken from its successful result.
 */
internal object LanSetupHttp {

    /**
     * ignoreUnknownKeys lets clients send extra fields without getting a 400. encodeDefaults makes
     * empty message and error strings appear in every response.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /** Largest accepted request body, in bytes. */
    const val MAX_BODY_BYTES = 48 * 1024
    /**
     * readUntilHeaderEnd returns null once this many bytes are buffered without the blank line
     * that ends the headers.
     */
    const val MAX_HEADER_BYTES = 8 * 1024

    /** The setup page: shell that loads the setup script bundle. */
    fun shellHtml(): String = """<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="referrer" content="no-referrer">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src https://setup.example; style-src 'unsafe-inline'; connect-src 'self'; base-uri 'none'; form-action 'none'">
<title>Set up Example TV</title>
<style>
  body { margin: 0; font-family: system-ui, sans-serif; background: #0f1117; color: #e8ecf1; }
  main { max-width: 28rem; margin: 0 auto; padding: 1.25rem 1rem 2.5rem; }
  h1 { font-size: 1.35rem; line-height: 1.3; }
  .notice { background: #3a3010; color: #ffdd57; padding: 0.75rem 1rem; border-radius: 8px; }
  label { display: block; margin-top: 0.85rem; }
  [hidden] { display: none !important; }
  input, select { width: 100%; box-sizing: border-box; margin-top: 0.3rem; padding: 0.7rem; font-size: 16px; border-radius: 6px; border: 1px solid #2e3848; background: #1c2230; color: #e8ecf1; }
  button { margin-top: 1rem; padding: 0.8rem 1rem; font-size: 1rem; border-radius: 6px; border: 0; background: #48c774; color: #0f1117; font-weight: 700; }
  button.secondary { background: transparent; color: #6eb3ff; border: 1px solid #2e3848; }
  .epg { margin-top: 0.75rem; padding-top: 0.75rem; border-top: 1px solid #2e3848; }
  .error { color: #f14668; }
  .ok { color: #48c774; }
  .muted { color: #9aa3b2; }
</style>
</head>
<body>
<main id="tvSetupApp">
  <p id="tvSetupBoot">Loading setup…</p>
</main>
<script referrerpolicy="no-referrer" type="module" src="https://setup.example/lic/assets/tv-setup.js"></script>
</body>
</html>"""

    /**
     * Reads one HTTP/1.1 request from [input]. Returns null for malformed or
     * oversized input. The body is read only up to `Content-Length`, capped at
     * [MAX_BODY_BYTES].
     */
    fun read(input: InputStream): ParsedRequest? {
        val headerBytes = readUntilHeaderEnd(input) ?: return null
        // ISO_8859_1 maps each byte to exactly one char, so string indexes here match byte
        // offsets.
        val headerText = String(headerBytes, Charsets.ISO_8859_1)
        val headEnd = headerText.indexOf("\r\n\r\n")
        if (headEnd < 0) return null
        val head = headerText.substring(0, headEnd)
        val lines = head.split("\r\n")
        if (lines.isEmpty()) return null

        // Splits on single spaces, so for "GET /setup?t=abc HTTP/1.1" the target is at index 1;
        // the protocol version is never checked.
        val requestLine = lines[0].split(" ")
        if (requestLine.size < 2) return null
        val target = requestLine[1]
        val qIndex = target.indexOf('?')
        val path = if (qIndex >= 0) target.substring(0, qIndex) else target
        // For "/api/status?t=x" the path becomes "/api/status" and the query becomes {t=x}.
        val query = if (qIndex >= 0) decodeQuery(target.substring(qIndex + 1)) else emptyMap()
        // A path that does not start with "/", contains ".." or "//", or is longer than 64 chars
        // makes the whole request malformed (null), not a 404.
        if (!isSafePath(path)) return null

        val headers = linkedMapOf<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            // Lines with no colon, or with a colon first, are skipped. Names are lowercased so
            // lookups work whatever case the client sends. For a repeated name, the last value
            // wins.
            if (colon <= 0) continue
            headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] =
                line.substring(colon + 1).trim()
        }

        // A missing or non-numeric Content-Length counts as 0, giving an empty body. A negative
        // value or one over 49152 rejects the request.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength < 0 || contentLength > MAX_BODY_BYTES) return null
        // The body is read from the same stream, starting right after the header terminator.
        val body = if (contentLength == 0) "" else readBody(input, contentLength) ?: return null

        // The method is uppercased, so "get" still matches the GET routes in route.
        return ParsedRequest(requestLine[0].uppercase(Locale.ROOT), path, query, headers, body)
    }

    /**
     * Validates [request] against [expectedToken] and produces a response, handing
     * the playlist to [apply]. [alreadyFinished] makes a POST return 409 instead of
     * adding another playlist.
     */
    fun route(
        request: ParsedRequest,
        expectedToken: String,
        alreadyFinished: Boolean,
        apply: (LanSetupPlaylistInput) -> LanSetupApplyResult,
    ): PendingResponse {
        // This result is used only by the GET routes; the POST route checks the token carried in
        // its JSON body instead.
        val tokenOk = tokenMatches(expectedToken, request.query["t"].orEmpty())

        return when {
            request.method == "GET" && (request.path == "/" || request.path == "/setup") -> {
                if (!tokenOk) html(403, "Forbidden", "This setup code is not valid. Scan the code on the TV again.")
                else PendingResponse(200, "OK", "text/html; charset=utf-8", shellHtml().toByteArray(Charsets.UTF_8), finish = false)
            }

            // When the token is valid, the status message reports whether setup has finished.
            request.method == "GET" && request.path == "/api/status" -> {
                if (!tokenOk) json(403, ok = false, error = "This setup code is not valid.")
                else json(200, ok = true, message = if (alreadyFinished) "complete" else "ready")
            }

            request.method == "POST" && request.path == "/api/playlist" -> {
                // The finished check comes before body parsing and the token check, so a completed
                // setup answers 409 even to malformed or unauthorised posts.
                if (alreadyFinished) {
                    json(409, ok = false, error = "Setup is already complete.")
                } else {
                    // Malformed JSON or a field of the wrong type yields null, which becomes a
                    // 400.
                    val parsed = runCatching { json.decodeFromString<PostBody>(request.body) }.getOrNull()
                    when {
                        parsed == null -> json(400, ok = false, error = "Could not read the playlist.")
                        // A missing token defaults to "", which fails the 32-character length
                        // check and gives 403.
                        !tokenMatches(expectedToken, parsed.token) -> json(403, ok = false, error = "This setup code is not valid.")
                        else -> {
                            // Any exception from apply is turned into a failed result, so the
                            // client still gets a 400 JSON reply.
                            val result = try {
                                apply(
                                    LanSetupPlaylistInput(
                                        type = parsed.type,
                                        label = parsed.label,
                                        portal = parsed.portal,
                                        username = parsed.username,
                                        password = parsed.password,
                                        url = parsed.url,
                                        mac = parsed.mac,
                                        extraEpgs = parsed.extraEpgs,
                                    ),
                                )
                            } catch (e: Exception) {
                                LanSetupApplyResult(false, "Could not add this playlist.")
                            }
                            // finish is passed through only on success; failed results leave it
                            // false.
                            if (result.ok) {
                                json(200, ok = true, message = result.message, finish = result.finish, applyAttempt = result)
                            } else {
                                json(400, ok = false, error = result.message, applyAttempt = result)
                            }
                        }
                    }
                }
            }

            else -> html(404, "Not Found", "Not found.")
        }
    }

    // -------------------------------------------------------------------
    // Response builders
    // -------------------------------------------------------------------

    private fun json(status: Int, ok: Boolean, message: String = "", error: String = "", finish: Boolean = false, applyAttempt: LanSetupApplyResult? = null): PendingResponse {
        // The wire body carries only ok, message and error. finish and attempt travel on the
        // PendingResponse for the caller alone.
        val body = json.encodeToString(WireResponse(ok = ok, message = message, error = error))
        return PendingResponse(
            status = status,
            reason = when (status) {
                // Statuses with no phrase listed here get the reason "Error".
                200 -> "OK"
                400 -> "Bad Request"
                403 -> "Forbidden"
                409 -> "Conflict"
                else -> "Error"
            },
            contentType = "application/json; charset=utf-8",
            body = body.toByteArray(Charsets.UTF_8),
            finish = finish,
            attempt = applyAttempt,
        )
    }

    /**
     * The message is escaped before it is placed into the page markup.
     */
    private fun html(status: Int, reason: String, message: String): PendingResponse =
        PendingResponse(
            status = status,
            reason = reason,
            contentType = "text/html; charset=utf-8",
            body = "<!DOCTYPE html><html><body><p>${escape(message)}</p></body></html>".toByteArray(Charsets.UTF_8),
            finish = false,
        )

    // -------------------------------------------------------------------
    // Token / parsing helpers
    // -------------------------------------------------------------------

    /** Constant-time token compare. Both tokens must be 32 characters long. */
    fun tokenMatches(expected: String, provided: String): Boolean {
        // Inputs that are not 32 chars return before any bytes are compared. A 32-char token with
        // non-ASCII chars encodes to more bytes, and isEqual then returns false.
        if (expected.length != 32 || provided.length != 32) return false
        return MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), provided.toByteArray(Charsets.UTF_8))
    }

    private fun decodeQuery(raw: String): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val out = linkedMapOf<String, String>()
        // Empty pairs are skipped, and a key without "=" gets an empty value. The first occurrence
        // wins: "t=a&t=b" gives t=a.
        raw.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            val key = urlDecode(if (eq >= 0) pair.substring(0, eq) else pair)
            val value = urlDecode(if (eq >= 0) pair.substring(eq + 1) else "")
            out.putIfAbsent(key, value)
        }
        return out
    }

    /**
     * URLDecoder turns "+" into a space. A malformed percent escape throws and is mapped to "", so
     * a bad t value just fails the token check.
     */
    private fun urlDecode(value: String): String =
        runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault("")

    private fun readUntilHeaderEnd(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        // matched counts how many bytes of the CR LF CR LF terminator have been seen in a row.
        var matched = 0
        // Require the "\r\n\r\n" terminator but never keep more than the cap.
        val pattern = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        while (out.size() < MAX_HEADER_BYTES) {
            val b = input.read()
            // If the stream ends before the terminator, the request is treated as malformed.
            if (b < 0) return null
            out.write(b)
            matched = when {
                b.toByte() == pattern[matched] -> matched + 1
                // On a mismatch that is itself CR, matching restarts at 1. For "\r\n\r\r\n\r\n",
                // the second CR in a row resets matched to 1, and the next three bytes bring it to
                // 4.
                b.toByte() == pattern[0] -> 1
                else -> 0
            }
            // Returning right after the terminator leaves all body bytes unread in the stream for
            // readBody.
            if (matched == pattern.size) return out.toByteArray()
        }
        // The header cap was reached without a terminator.
        return null
    }

    private fun readBody(input: InputStream, length: Int): String? {
        val buf = ByteArray(length)
        var read = 0
        while (read < length) {
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full. An early end of stream yields null.
            val n = input.read(buf, read, length - read)
            if (n < 0) return null
            read += n
        }
        // Byte sequences that are not valid UTF-8 are replaced during decoding rather than
        // rejected.
        return String(buf, Charsets.UTF_8)
    }

    private fun isSafePath(path: String): Boolean =
        path.startsWith("/") && !path.contains("..") && !path.contains("//") && path.length <= 64

    /**
     * Only these four characters are escaped; single quotes pass through unchanged.
     */
    private fun escape(value: String): String = buildString(value.length) {
        for (ch in value) when (ch) {
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '&' -> append("&amp;")
            '"' -> append("&quot;")
            else -> append(ch)
        }
    }

    // -------------------------------------------------------------------
    // Wire DTOs
    // -------------------------------------------------------------------

    @Serializable
    private data class PostBody(
        val token: String = "",
        val type: String = "",
        val label: String = "",
        val portal: String = "",
        val username: String = "",
        val password: String = "",
        val url: String = "",
        val mac: String = "",
        val extraEpgs: List<LanSetupEpgInput> = emptyList(),
    )

    /**
     * Because encodeDefaults is on, every field is always written, for example
     * {"ok":true,"message":"ready","error":""}. PostBody's defaults let a client leave out any
     * field, including extraEpgs.
     */
    @Serializable
    private data class WireResponse(
        val ok: Boolean,
        val message: String = "",
        val error: String = "",
    )
}
