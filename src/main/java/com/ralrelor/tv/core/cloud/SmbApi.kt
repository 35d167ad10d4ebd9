/*
 * Reaches a configured SMB disk share through the smbj client to list, upload, delete and read
 * files in one folder. Each one-shot operation goes through withShare, which opens a fresh client,
 * connection, session and share, runs a block and then closes all of them, turning any failure
 * into SmbException. openRead and StreamingUpload keep their handles open past the call, so the
 * caller must close the read handle or finish or abort the upload. Uploads resume from the remote
 * end of file, and a streaming upload checks that end of file against its own count after a
 * reconnect.
 */
package com.ralrelor.tv.core.cloud

import android.util.Log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.ralrelor.tv.core.downloads.RecordingByteSink
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class SmbApi {

    /**
     * Subclassing IOException lets callers that catch IOException handle SMB failures as well.
     */
    class SmbException(message: String, cause: Throwable? = null) : IOException(message, cause)

    private fun newClient(): SMBClient {
        /**
         * Each operation builds its own client, so these timeouts apply separately to every call.
         */
        val config = com.hierynomus.smbj.SmbConfig.builder()
            .withTimeout(60, TimeUnit.SECONDS)
            .withSoTimeout(120, TimeUnit.SECONDS)
            .build()
        return SMBClient(config)
    }

    /**
     * A blank username logs in anonymously, and the password and domain are then ignored.
     */
    private fun authContext(config: SmbConfig): AuthenticationContext =
        if (config.username.isBlank()) AuthenticationContext.anonymous()
        else AuthenticationContext(config.username, config.password.toCharArray(), config.domain)

    /**
     * Runs block on a freshly opened share and returns its result; the connection and share are
     * closed by use, and the client is closed in finally.
     */
    private fun <T> withShare(config: SmbConfig, block: (DiskShare) -> T): T {
        val client = newClient()
        try {
            client.connect(config.host, config.port).use { connection ->
                val session = connection.authenticate(authContext(config))
                val share = session.connectShare(config.share)
                if (share !is DiskShare) {
                    throw SmbException("'${config.share}' is not a disk share.")
                }
                return share.use { block(it) }
            }
        } catch (e: SmbException) {
            // An SmbException is rethrown as it is, so a "not a disk share" error is not wrapped a
            // second time.
            throw e
        } catch (e: Exception) {
            throw SmbException(e.message ?: e.javaClass.simpleName, e)
        } finally {
            runCatching { client.close() }
        }
    }

    /**
     * A successful return is the test result; as a side effect the target folder is created if it
     * is absent.
     */
    fun testConnection(config: SmbConfig) = withShare(config) { share ->
        ensureFolder(share, config.path)
    }

    fun ensureFolder(config: SmbConfig) = withShare(config) { share ->
        ensureFolder(share, config.path)
    }

    fun listFiles(config: SmbConfig): List<CloudFile> = withShare(config) { share ->
        ensureFolder(share, config.path)
        // The "." and ".." entries and subfolders are dropped; files whose creation time can't be
        // read get 0 and so sort last, after the newest files.
        share.list(config.path)
            .asSequence()
            .filter { it.fileName != "." && it.fileName != ".." }
            .filter { info -> (info.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) == 0L }
            .map { info ->
                CloudFile(
                    id = info.fileName,
                    name = info.fileName,
                    size = info.endOfFile,
                    mimeType = "",
                    createdTimeMs = runCatching { info.creationTime.toDate().time }.getOrDefault(0L),
                )
            }
            .sortedByDescending { it.createdTimeMs }
            .toList()
    }

    /**
     * Only files directly in the configured folder are counted, not those in its subfolders.
     */
    fun totalSize(config: SmbConfig): Long = listFiles(config).sumOf { it.size }

    @Throws(SmbException::class)
    fun upload(
        config: SmbConfig,
        file: File,
        name: String,
        onProgress: (sentBytes: Long, totalBytes: Long) -> Unit,
    ) = withShare(config) { share ->
        ensureFolder(share, config.path)
        val full = config.pathFor(name)
        val total = file.length()
        // If the remote file can't be opened, for instance because it does not exist, existing
        // becomes -1.
        val existing = runCatching {
            share.openFile(
                full,
                setOf(AccessMask.GENERIC_READ),
                setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                emptySet(),
            ).use { it.fileInformation.standardInformation.endOfFile }
        }.getOrDefault(-1L)
        // For example, a local size of 1000 and a remote size of 1000 reports full progress and
        // skips the transfer, while an empty local file is always rewritten.
        if (total > 0 && existing == total) {
            onProgress(total, total)
            return@withShare
        }
        // A remote size of 400 out of 1000 resumes at 400; a remote size of 0, -1 or 1200
        // truncates the file and starts again from 0.
        val resume = existing in 1 until total
        val startSize = if (resume) existing else 0L
        val disposition = if (resume) SMB2CreateDisposition.FILE_OPEN_IF
            else SMB2CreateDisposition.FILE_OVERWRITE_IF
        Log.i(TAG, "upload: \\\\${config.host}\\${config.share}\\$full (bytes=$total, resumeFrom=$startSize)")
        val remote = share.openFile(
            full,
            setOf(AccessMask.GENERIC_WRITE),
            setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            SMB2ShareAccess.ALL,
            disposition,
            setOf(SMB2CreateOptions.FILE_RANDOM_ACCESS),
        )
        remote.use { out ->
            var offset = startSize
            onProgress(offset, total)
            val buffer = ByteArray(64 * 1024)
            file.inputStream().use { input ->
                var toSkip = startSize
                // skip may move past fewer bytes than asked, so it is repeated until the resume
                // offset is reached.
                while (toSkip > 0) {
                    val skipped = input.skip(toSkip)
                    if (skipped <= 0) break
                    toSkip -= skipped
                }
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Each chunk is written at the remote offset that matches its position in the
                    // local file, so the resumed bytes line up with the copy already stored.
                    out.write(buffer, offset, 0, read)
                    offset += read
                    onProgress(offset, total)
                }
            }
        }
        // Returning Unit keeps the result of withShare from being the value of the last
        // expression.
        Unit
    }

    fun delete(config: SmbConfig, name: String) = withShare(config) { share ->
        val path = config.pathFor(name)
        // A failed removal is only logged, but a failure to connect still throws from withShare.
        runCatching { share.rm(path) }
            .exceptionOrNull()?.let { Log.w(TAG, "delete: ${it.message}") }
        Unit
    }

    /**
     * Does not use withShare, because the handles have to outlive this call; on any error the
     * client is closed and the error is wrapped.
     */
    @Throws(SmbException::class)
    fun openRead(config: SmbConfig, name: String): SmbReadHandle {
        val client = newClient()
        try {
            val connection = client.connect(config.host, config.port)
            val shareBase = connection.authenticate(authContext(config)).connectShare(config.share)
            val share = shareBase as? DiskShare
                ?: throw SmbException("'${config.share}' is not a disk share.")
            val file = share.openFile(
                config.pathFor(name),
                setOf(AccessMask.GENERIC_READ),
                setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                setOf(SMB2CreateOptions.FILE_RANDOM_ACCESS),
            )
            val size = file.fileInformation.standardInformation.endOfFile
            return SmbReadHandle(client, connection, share, file, size)
        } catch (e: Exception) {
            runCatching { client.close() }
            throw SmbException(e.message ?: e.javaClass.simpleName, e)
        }
    }

    /**
     * Owns all four handles from openRead; close releases them from the innermost outward and
     * ignores errors on each.
     */
    class SmbReadHandle(
        private val client: SMBClient,
        private val connection: AutoCloseable,
        private val share: AutoCloseable,
        private val file: com.hierynomus.smbj.share.File,
        val size: Long,
    ) : Closeable {
        fun read(buffer: ByteArray, fileOffset: Long): Int = file.read(buffer, fileOffset)
        override fun close() {
            runCatching { file.close() }
            runCatching { share.close() }
            runCatching { connection.close() }
            runCatching { client.close() }
        }
    }

    /**
     * Declared as an inner class so it can use newClient, authContext and delete from the
     * enclosing SmbApi.
     */
    inner class StreamingUpload(
        private val config: SmbConfig,
        private val name: String,
        private val remainingBudgetBytes: Long,
    ) : RecordingByteSink {
        private var client: SMBClient? = null
        private var connection: AutoCloseable? = null
        private var shareHolder: AutoCloseable? = null
        private var remote: com.hierynomus.smbj.share.File? = null
        /**
         * The number of bytes confirmed written, which is also the remote offset of the next
         * write.
         */
        private var accepted = 0L
        private var closed = false

        init {
            try {
                // Truncating at start means a new recording never keeps bytes from an earlier file
                // of the same name; a partial setup is closed before the error propagates.
                open(true)
            } catch (e: Exception) {
                closeHandles()
                throw e
            }
        }

        override fun acceptedBytes(): Long = accepted

        override fun write(buf: ByteArray, offset: Int, length: Int) {
            if (closed) throw SmbException("SMB upload is closed")
            if (length <= 0) return
            if (remainingBudgetBytes < -1L) throw SmbException("unreachable")
            var attempt = 0
            while (true) {
                try {
                    val file = remote ?: throw SmbException("SMB file is not open")
                    // Writes at accepted rather than at a stream position, so a retry after
                    // reconnecting goes to the same offset.
                    file.write(buf, accepted, offset, length)
                    accepted += length.toLong()
                    return
                } catch (e: Exception) {
                    // A lost-sync failure is final and is never retried.
                    if (e is SmbException && e.message == LOST_SYNC) throw e
                    attempt++
                    if (attempt >= MAX_SINK_RECONNECTS) {
                        throw SmbException(e.message ?: "SMB write failed", e)
                    }
                    Log.w(TAG, "direct write dropped (${e.message}); retrying")
                    Thread.sleep(5_000)
                    // The remote end of file tells whether the dropped write actually landed.
                    val newEnd = runCatching { reopen() }.getOrNull()
                    // For example, with accepted at 1000 and length 500: an end of 1500 means the
                    // write landed, 1000 means it can be retried, and any other value means lost
                    // sync. When reopen fails, the loop runs again and the missing handle counts
                    // as another failed attempt.
                    if (newEnd != null) {
                        val written = accepted
                        if (newEnd == written + length) {
                            accepted = written + length
                            return
                        }
                        if (newEnd != written) throw SmbException(LOST_SYNC)
                    }
                }
            }
        }

        override fun finish() {
            // The closed flag makes finish idempotent, and after it every write throws.
            if (closed) return
            closed = true
            closeHandles()
        }

        override fun abort() {
            closed = true
            closeHandles()
            // Unlike finish, abort also deletes the partial remote file, and errors from the
            // delete are ignored.
            runCatching { this@SmbApi.delete(config, name) }
        }

        private fun open(truncate: Boolean) {
            val c = newClient()
            // Each handle is stored as soon as it exists, so closeHandles can release a setup that
            // failed partway.
            client = c
            val conn = c.connect(config.host, config.port)
            connection = conn
            val baseShare = (conn.authenticate(authContext(config))).connectShare(config.share)
            val share = baseShare as? DiskShare
                ?: throw SmbException("'${config.share}' is not a disk share.")
            shareHolder = share
            ensureFolder(share, config.path)
            // Reopening passes false, so bytes already written survive the reconnect.
            val disposition = if (truncate) SMB2CreateDisposition.FILE_OVERWRITE_IF
                else SMB2CreateDisposition.FILE_OPEN_IF
            remote = share.openFile(
                config.pathFor(name),
                setOf(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE),
                setOf(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                SMB2ShareAccess.ALL,
                disposition,
                setOf(SMB2CreateOptions.FILE_RANDOM_ACCESS),
            )
        }

        /**
         * Returns the remote end of file after a fresh connection, or null if reconnecting failed.
         */
        private fun reopen(): Long? {
            closeHandles()
            return try {
                open(truncate = false)
                remote?.fileInformation?.standardInformation?.endOfFile
            } catch (e: Exception) {
                Log.w(TAG, "reopen failed: ${e.message}")
                null
            }
        }

        private fun closeHandles() {
            runCatching { remote?.close() }
            runCatching { shareHolder?.close() }
            runCatching { connection?.close() }
            runCatching { client?.close() }
            remote = null
            shareHolder = null
            connection = null
            client = null
        }
    }

    @Throws(SmbException::class)
    private fun ensureFolder(share: DiskShare, path: String) {
        if (path.isBlank()) return
        if (share.folderExists(path)) return
        var current = ""
        for (segment in path.split('\\').filter { it.isNotBlank() }) {
            current = if (current.isEmpty()) segment else "$current\\$segment"
            if (!share.folderExists(current)) {
                val creationFailure = runCatching { share.mkdir(current) }.exceptionOrNull()
                // A failed mkdir is tolerated when the folder exists afterwards, for instance if
                // it was created at the same moment by another client.
                if (creationFailure != null && !share.folderExists(current)) {
                    throw SmbException("Can't create folder '$current': ${creationFailure.message}", creationFailure)
                }
            }
        }
    }

    companion object {
        private const val TAG = "OmniSmbApi"
        private const val MAX_SINK_RECONNECTS = 5
        private const val LOST_SYNC = "SMB recording lost sync with the remote file."
    }
}
