package com.ralrelor.tv.core.downloads

import java.io.IOException

/**
 * Sink for the bytes of a live recording. [write] takes each captured chunk,
 * [finish] completes the recording and [abort] discards it.
 * [acceptedBytes] reports how many bytes the sink has taken so far.
 */
interface RecordingByteSink {
    /**
     * May block, so it can be interrupted.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun write(buf: ByteArray, offset: Int, length: Int)

    @Throws(IOException::class, InterruptedException::class)
    fun finish()

    /**
     * Declares no checked exceptions.
     */
    fun abort()

    fun acceptedBytes(): Long
}
