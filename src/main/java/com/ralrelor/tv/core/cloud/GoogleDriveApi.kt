/*
 * Talks to Google Drive's REST API through one OkHttp client to find or create a single recordings
 * folder, list and delete its files, build media URLs and upload recordings. Each JSON request is
 * built by files() and authed() with a bearer token and then run through call(), which throws
 * IOException on any non-2xx status, so callers get either a body or an exception. Uploads use
 * Drive's resumable protocol: startSession() takes the session URI from the Location header, and
 * put() sends Content-Range chunks that answer 308 until the final one returns the file id.
 * upload() handles a file of known length and can resume a stored session, while StreamingUpload
 * feeds a session of unknown length chunk by chunk until finish().
 */
package com.ralrelor.tv.core.cloud

import com.ralrelor.tv.core.downloads.RecordingByteSink
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLConnection
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Google Drive REST v3 client for the recordings folder (scope `drive.file`). Every call blocks, so
 * run it off the main thread. The Google hosts can be pointed elsewhere with the
 * `ralrelor.google.api.url` / `ralrelor.google.oauth.url` system properties.
 */
class GoogleDriveApi {

    /**
     * The same client serves every call here and every StreamingUpload; the 60-second read and
     * write timeouts cover one full chunk going up in a single PUT.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Raw tokeninfo JSON for [token], or null when it can't be read. */
    fun tokenInfo(token: String): String? = runCatching {
        // The token goes in as a query parameter and the status code is not checked, so an error
        // response still hands back its body text; only network or parse failures become null
        // through runCatching.
        val url = "$oauthUrl/tokeninfo".toHttpUrl().newBuilder()
            .addQueryParameter("access_token", token)
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
    }.getOrNull()

    /**
     * The fields parameter trims the about response to the user's address; a missing user object
     * or a blank address gives null, while an HTTP failure throws from call().
     */
    fun accountEmail(token: String): String? {
        val body = call(authed("$apiUrl/drive/v3/about?fields=user(emailAddress)".toHttpUrl(), token).build())
        return JSONObject(body).optJSONObject("user")?.optString("emailAddress")?.takeIf { it.isNotBlank() }
    }

    /** Id of the recordings folder, created when missing. */
    fun ensureFolder(token: String): String {
        // The search matches the fixed folder name, the folder MIME type and untrashed items only;
        // when several folders match, the first one listed is returned.
        val query = files()
            .addQueryParameter("q", "name = '$FOLDER_NAME' and mimeType = '$FOLDER_MIME' and trashed = false")
            .addQueryParameter("fields", "files(id)")
            .build()
        JSONObject(call(authed(query, token).build())).optJSONArray("files")
            ?.optJSONObject(0)?.optString("id")?.takeIf { it.isNotBlank() }
            ?.let { return it }
        // Creation sends metadata only, and fields=id shrinks the reply to the new id; getString
        // throws JSONException if Drive returns no id.
        val meta = JSONObject().put("name", FOLDER_NAME).put("mimeType", FOLDER_MIME)
        val create = authed(files().addQueryParameter("fields", "id").build(), token)
            .post(meta.toString().toRequestBody(JSON))
            .build()
        return JSONObject(call(create)).getString("id")
    }

    /** Files in [folderId], newest first. */
    fun listFiles(token: String, folderId: String): List<CloudFile> {
        // One request fetches at most 1000 entries, ordered by createdTime with the newest first.
        val url = files()
            .addQueryParameter("q", "'$folderId' in parents and trashed = false")
            .addQueryParameter("fields", "files(id,name,size,mimeType,createdTime)")
            .addQueryParameter("orderBy", "createdTime desc")
            .addQueryParameter("pageSize", "1000")
            .build()
        val files = JSONObject(call(authed(url, token).build())).optJSONArray("files")
        // A missing files array yields an empty list. Drive sends size as a string, so it is
        // parsed with toLongOrNull and falls back to 0; createdTime is an RFC 3339 instant turned
        // into epoch milliseconds, or 0 when it cannot be parsed.
        return (0 until (files?.length() ?: 0)).mapNotNull { i ->
            val o = files?.optJSONObject(i) ?: return@mapNotNull null
            CloudFile(
                id = o.optString("id"),
                name = o.optString("name"),
                size = o.optString("size").toLongOrNull() ?: 0L,
                mimeType = o.optString("mimeType"),
                createdTimeMs = runCatching { Instant.parse(o.optString("createdTime")).toEpochMilli() }.getOrDefault(0L),
            )
        }
    }

    /**
     * call() throws on a non-2xx status; the response body is not used.
     */
    fun delete(token: String, fileId: String) {
        call(authed(files().addPathSegment(fileId).build(), token).delete().build())
    }

    /** URL that downloads the bytes of [fileId] (send the bearer token, and a Range when seeking). */
    fun mediaUrl(fileId: String): String =
        files().addPathSegment(fileId).addQueryParameter("alt", "media").build().toString()

    /**
     * Resumable upload of [file] into [folderId] as [name]; returns the Drive file id. A non-null
     * [sessionUri] continues that session from the bytes Drive already has; a new session is
     * reported through [onSession] so it can be stored and resumed later.
     */
    fun upload(
        tokenProvider: () -> String,
        folderId: String,
        file: File,
        name: String,
        sessionUri: String?,
        onSession: (String) -> Unit,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit,
    ): String {
        // Worked example with CHUNK = 8,388,608 and total = 20,000,000: the ranges sent are
        // 0-8388607, 8388608-16777215 and 16777216-19999999, and the third PUT answers 200 with
        // the id.
        val total = file.length()
        var session = sessionUri
        var offset = 0L
        // When resuming, 200 or 201 means the session already finished, so its id is returned
        // without sending anything. A 308 sets the offset Drive holds, and any other status drops
        // the session so a new one starts at offset 0.
        if (session != null) {
            // An empty PUT asks the session how much it holds: 308 with a Range, or done already.
            val status = put(session, tokenProvider(), "bytes */$total", ByteArray(0), 0)
            status.use { resp ->
                when (resp.code) {
                    200, 201 -> return JSONObject(resp.body?.string().orEmpty()).getString("id")
                    308 -> offset = receivedBytes(resp)
                    else -> session = null
                }
            }
        }
        // A new session is passed to onSession before any bytes go up, so the caller can store it
        // and resume it after an interruption.
        val uri = session ?: startSession(tokenProvider(), folderId, name, total).also(onSession)
        onProgress(offset, total)
        RandomAccessFile(file, "r").use { raf ->
            val buf = ByteArray(CHUNK)
            while (true) {
                // n is at most CHUNK, and it is 0 once offset has reached total.
                val n = minOf(CHUNK.toLong(), total - offset).toInt()
                raf.seek(offset)
                raf.readFully(buf, 0, n)
                // With n == 0 the body is empty and the range takes the status-query form, which
                // asks Drive to report or finish a session that already holds every byte.
                val range = if (n == 0) "bytes */$total" else "bytes $offset-${offset + n - 1}/$total"
                put(uri, tokenProvider(), range, buf, n).use { resp ->
                    when (resp.code) {
                        200, 201 -> {
                            onProgress(total, total)
                            return JSONObject(resp.body?.string().orEmpty()).getString("id")
                        }
                        // The next offset comes from the server's Range header and not from offset
                        // + n, so a chunk Drive only partly kept is sent again from where it
                        // stopped.
                        308 -> offset = receivedBytes(resp)
                        else -> throw IOException("Drive upload failed — HTTP ${resp.code}")
                    }
                }
                onProgress(offset, total)
            }
        }
    }

    /**
     * Records straight to Drive while the length is still unknown: bytes go up in whole chunks,
     * and [finish] sends the rest with the final length.
     */
    inner class StreamingUpload(
        private val tokenProvider: () -> String,
        folderId: String,
        name: String,
    ) : RecordingByteSink {
        /**
         * The session starts during construction without X-Upload-Content-Length, so building a
         * StreamingUpload already does network I/O and can throw IOException.
         */
        private val session = startSession(tokenProvider(), folderId, name, null)
        /**
         * Bytes wait here until a whole CHUNK has collected, so every chunk sent before finish()
         * is a full multiple of 256 KiB. pendingBytes stays between 0 and CHUNK.
         */
        private val pending = ByteArray(CHUNK)
        private var pendingBytes = 0
        private var sent = 0L
        private var closed = false

        /**
         * The count includes bytes still buffered locally, not only those Drive has confirmed.
         */
        override fun acceptedBytes(): Long = sent + pendingBytes

        override fun write(buf: ByteArray, offset: Int, length: Int) {
            if (closed) throw IOException("Drive upload is closed")
            var off = offset
            var left = length
            while (left > 0) {
                // Example: with pendingBytes = CHUNK - 100 and length = 300, 100 bytes fill the
                // buffer and trigger a send, then the other 200 bytes go into the emptied buffer.
                val n = minOf(left, CHUNK - pendingBytes)
                System.arraycopy(buf, off, pending, pendingBytes, n)
                pendingBytes += n
                off += n
                left -= n
                // send(null) puts * as the total, which tells Drive the length is still unknown,
                // and Drive answers 308.
                if (pendingBytes == CHUNK) send(null)
            }
        }

        override fun finish() {
            if (closed) return
            // The final length is sent + pendingBytes, so Drive can complete the file; a second
            // call returns early.
            send(sent + pendingBytes)
            closed = true
        }

        /**
         * Later writes throw once closed is set. The DELETE on the session URI is sent as a best
         * effort, and any failure is ignored.
         */
        override fun abort() {
            closed = true
            runCatching { client.newCall(Request.Builder().url(session).delete().build()).execute().close() }
        }

        private fun send(total: Long?) {
            val range = when {
                pendingBytes == 0 -> "bytes */${total ?: "*"}"
                else -> "bytes $sent-${sent + pendingBytes - 1}/${total ?: "*"}"
            }
            put(session, tokenProvider(), range, pending, pendingBytes).use { resp ->
                val done = resp.code == 200 || resp.code == 201
                // A 308 is accepted for any chunk, but 200 or 201 only when the final length was
                // sent, so Drive completing on an intermediate chunk is treated as a failure.
                if (!(resp.code == 308 || (done && total != null))) {
                    throw IOException("Drive upload failed — HTTP ${resp.code}")
                }
            }
            // The counters move only after the status check passes, so a thrown IOException leaves
            // the buffer and sent unchanged.
            sent += pendingBytes
            pendingBytes = 0
        }
    }

    private fun startSession(token: String, folderId: String, name: String, total: Long?): String {
        val meta = JSONObject().put("name", name).put("parents", org.json.JSONArray().put(folderId))
        val url = "$apiUrl/upload/drive/v3/files".toHttpUrl().newBuilder()
            .addQueryParameter("uploadType", "resumable")
            .addQueryParameter("fields", "id")
            .build()
        // The content type is guessed from the file name's extension, falling back to
        // application/octet-stream; the length header is sent only when the total is known.
        val req = authed(url, token)
            .header("X-Upload-Content-Type", URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
            .apply { if (total != null) header("X-Upload-Content-Length", total.toString()) }
            .post(meta.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Drive upload session failed — HTTP ${resp.code}")
            // The Location header carries the session URI that every later put() targets.
            return resp.header("Location") ?: throw IOException("Drive returned no upload session")
        }
    }

    /**
     * Only the first length bytes of buf are sent, with no media type. The caller owns the
     * returned Response and must close it, as both callers do with use.
     */
    private fun put(session: String, token: String, contentRange: String, buf: ByteArray, length: Int): Response {
        val req = Request.Builder().url(session)
            .header("Authorization", "Bearer $token")
            .header("Content-Range", contentRange)
            .put(buf.toRequestBody(null, 0, length))
            .build()
        return client.newCall(req).execute()
    }

    /** Bytes the session holds, from a 308's `Range: bytes=0-N` (none yet when it is absent). */
    private fun receivedBytes(resp: Response): Long =
        resp.header("Range")?.substringAfterLast('-')?.trim()?.toLongOrNull()?.plus(1) ?: 0L

    private fun files(): HttpUrl.Builder = "$apiUrl/drive/v3/files".toHttpUrl().newBuilder()

    private fun authed(url: HttpUrl, token: String): Request.Builder =
        Request.Builder().url(url).header("Authorization", "Bearer $token")

    /**
     * The body is read before the status check, so the exception message can include its first 200
     * characters.
     */
    private fun call(request: Request): String =
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("Drive HTTP ${resp.code}: ${body.take(200)}")
            body
        }

    /**
     * CHUNK is 32 × 256 KiB = 8 MiB, which keeps every non-final chunk on the 256 KiB boundary
     * that Drive requires.
     */
    companion object {
        private const val FOLDER_NAME = "RalreLorRecordings"
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        /** Upload chunk: Drive wants multiples of 256 KiB for every chunk but the last. */
        private const val CHUNK = 32 * 256 * 1024
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Both host getters read the system property on every access, so a change applies to later
         * calls.
         */
        private val apiUrl: String get() = System.getProperty("ralrelor.google.api.url") ?: "https://www.googleapis.com"
        private val oauthUrl: String get() = System.getProperty("ralrelor.google.oauth.url") ?: "https://oauth2.googleapis.com"
    }
}
