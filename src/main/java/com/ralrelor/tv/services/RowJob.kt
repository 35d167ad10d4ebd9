package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity
import java.util.concurrent.CancellationException

/**
 * Per-row job for the download/record queue. A cloud_queued row runs
 * [runUpload]; any other row runs [runRow]. Any uncaught throwable other than
 * cancellation marks the row "error" with its message, or the exception's
 * class name when it has none.
 */
internal suspend fun DownloadService.rowJob(row: DownloadEntity) {
    // The cancellation catch must stay before the Throwable catch, or a cancelled job would mark
    // its row "error" instead of stopping.
    try {
        if (row.status == "cloud_queued") runUpload(row) else runRow(row)
    } catch (ce: CancellationException) {
        throw ce  // honour structured-concurrency cancellation
    } catch (t: Throwable) {
        core.downloadRepository.setStatusWithError(
            row.id, "error", t.message ?: t.javaClass.simpleName,
        )
    }
}
