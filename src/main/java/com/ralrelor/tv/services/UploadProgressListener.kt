/*
 * Upload progress callback for one download row, called with the bytes done and the total.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity
import kotlin.jvm.internal.Ref

internal class UploadProgressListener(
    private val progress: Ref.LongRef,
    private val service: DownloadService,
    private val row: DownloadEntity,
    private val lastMs: LongArray,
) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) {
        // The LongRef is shared, so whoever holds it sees the latest byte count.
        progress.element = done
        // The same lastMs array is passed on every call, so the service can keep state in it
        // between calls.
        service.publishUploadProgress(row, done, total, lastMs)
    }
}
