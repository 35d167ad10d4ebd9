/*
 * Stores the downloaded byte count for a cloud recording with no known total, then shows
 * time-based progress in the notification: seconds elapsed since the scheduled start, measured
 * against the span up to endUtc.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.core.downloads.DownloadRepository

internal suspend fun DownloadService.updateDirectRecordingProgress(
    repo: DownloadRepository,
    row: DownloadEntity,
    endUtc: Long,
    done: Long,
) {
    repo.setProgress(row.id, done, null)
    val nowUtc = System.currentTimeMillis() / 1000
    val startUtc = row.schedule_start_utc ?: nowUtc
    // With no scheduled start the span begins now, and the floor of 1 keeps the total above zero.
    // For example, start 100, end 160 and now 130 give 30 of 60 seconds with 30 left.
    val totalDur = (endUtc - startUtc).coerceAtLeast(1L)
    val elapsed = (nowUtc - startUtc).coerceIn(0L, totalDur)
    val left = (totalDur - elapsed).coerceAtLeast(0L)
    updateProgressNotification(
        title = "Recording ${row.label}",
        done = elapsed,
        total = totalDur,
        indeterminate = false,
        contentText = "Cloud · ${formatClock(elapsed)} / ${formatClock(totalDur)} · ${formatClock(left)} left",
    )
}
