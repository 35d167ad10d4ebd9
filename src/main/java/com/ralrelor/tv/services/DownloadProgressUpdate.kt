/*
 * Saves byte progress and the optional total for the row, then shows the same numbers in the
 * progress notification under the row's label.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity

internal suspend fun DownloadService.reportDownloadProgress(
    row: DownloadEntity,
    done: Long,
    total: Long?,
) {
    core.downloadRepository.setProgress(row.id, done, total)
    updateProgressNotification(
        title = row.label,
        done = done,
        total = total,
        indeterminate = false,
    )
}
