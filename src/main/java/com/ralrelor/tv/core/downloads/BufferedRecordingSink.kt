/*
 * Decouples a recording producer from a slower upload target: write copies bytes into an in-memory
 * queue up to memoryLimitBytes, or appends them to a spill file, and a daemon worker thread
 * forwards them to target in arrival order. All buffer state is guarded by lock, which also wakes
 * the worker. Call finish to drain everything and finish the target, or abort to drop whatever is
 * still buffered. A failure in the worker is stored and rethrown by later write or finish calls.
 */
package com.ralrelor.tv.core.downloads

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayDeque

class BufferedRecordingSink(
    private val target: RecordingByteSink,
    private val spillFile: File,
    private val memoryLimitBytes: Long = 32L * 1024L * 1024L,
) : RecordingByteSink {

    private val lock = Object()
    private val memory = ArrayDeque<ByteArray>()
    private var memoryBytes = 0L
    private var spill: RandomAccessFile? = null
    private var spillWritePos = 0L
    private var spillReadPos = 0L
    private var received = 0L
    private var inputClosed = false
    private var stopped = false
    private var failure: Throwable? = null
    /**
     * The worker starts as soon as the sink is constructed, so it may already be waiting on lock
     * before the first write.
     */
    private val worker = Thread(::drain, "cloud-recording-upload").apply {
        isDaemon = true
        start()
    }

    override fun acceptedBytes(): Long = synchronized(lock) { received }

    override fun write(buf: ByteArray, offset: Int, length: Int) {
        if (length <= 0) return
        synchronized(lock) {
            // A target failure seen by the worker surfaces here, so the producer stops instead of
            // buffering data that will never be uploaded.
            failure?.let { throw IOException(it.message ?: "Cloud upload failed", it) }
            if (inputClosed) throw IOException("Recording upload is closed")
            // Keep chunks in memory only while nothing is spilled, so ordering is preserved.
            val useMemory = spillWritePos <= spillReadPos &&
                memoryBytes + length <= memoryLimitBytes
            if (useMemory) {
                memory.addLast(buf.copyOfRange(offset, offset + length))
                memoryBytes += length
            } else {
                // Example with the 32 MiB default: with 30 MiB queued, a 4 MiB write spills, and
                // later writes keep spilling until the worker catches up with spillWritePos.
                val raf = spill ?: RandomAccessFile(spillFile, "rw").also { spill = it }
                raf.seek(spillWritePos)
                raf.write(buf, offset, length)
                spillWritePos += length
            }
            received += length
            lock.notifyAll()
        }
    }

    override fun finish() {
        synchronized(lock) {
            if (stopped) return
            inputClosed = true
            lock.notifyAll()
        }
        // Joining first means every buffered byte has gone to target, or failed, before the spill
        // file is closed and deleted.
        worker.join()
        closeSpill()
        synchronized(lock) {
            failure?.let { throw IOException(it.message ?: "Cloud upload failed", it) }
        }
        target.finish()
    }

    override fun abort() {
        synchronized(lock) {
            stopped = true
            inputClosed = true
            memory.clear()
            memoryBytes = 0L
            lock.notifyAll()
        }
        runCatching { target.abort() }
        closeSpill()
    }

    private fun drain() {
        val readBuffer = ByteArray(SPILL_READ_BYTES)
        try {
            while (true) {
                val chunk: ByteArray
                val chunkSize: Int
                synchronized(lock) {
                    // The worker sleeps only while there is nothing to send and no close or stop
                    // request.
                    while (!stopped && !inputClosed && memory.isEmpty() && spillWritePos == spillReadPos) {
                        lock.wait()
                    }
                    // After abort, buffered data is discarded rather than sent.
                    if (stopped) return
                    val memoryChunk = memory.pollFirst()
                    if (memoryChunk != null) {
                        memoryBytes -= memoryChunk.size
                        chunk = memoryChunk
                        chunkSize = memoryChunk.size
                    } else {
                        val available = spillWritePos - spillReadPos
                        // Reached only after inputClosed with both buffers empty, which ends the
                        // worker and releases finish's join.
                        if (available <= 0) return
                        val raf = spill ?: throw IOException("Recording buffer file is missing")
                        chunkSize = minOf(readBuffer.size.toLong(), available).toInt()
                        raf.seek(spillReadPos)
                        raf.readFully(readBuffer, 0, chunkSize)
                        spillReadPos += chunkSize
                        // Once the spill is fully read, both positions rewind to 0, so the file is
                        // reused from its start and new writes can use memory again.
                        if (spillReadPos == spillWritePos) {
                            spillWritePos = 0L
                            spillReadPos = 0L
                        }
                        // readBuffer is reused on the next pass, so target must be done with these
                        // bytes when write returns.
                        chunk = readBuffer
                    }
                }
                // The write happens outside lock, so producers can keep buffering while the upload
                // blocks.
                target.write(chunk, 0, chunkSize)
            }
        } catch (t: Throwable) {
            synchronized(lock) {
                // A failure caused by abort is not recorded, so it is never rethrown.
                if (!stopped) failure = t
                lock.notifyAll()
            }
        }
    }

    private fun closeSpill() {
        synchronized(lock) {
            runCatching { spill?.close() }
            spill = null
            spillWritePos = 0L
            spillReadPos = 0L
        }
        spillFile.delete()
    }

    private companion object {
        const val SPILL_READ_BYTES = 4 * 1024 * 1024
    }
}
