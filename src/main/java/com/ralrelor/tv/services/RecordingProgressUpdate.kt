/*
 * Saves the recording's byte count with no total, then drives the notification by wall-clock
 * seconds from the scheduled start toward endUtc rather than by bytes.
 */
package com.ralrelor.tv.services

import com.ralrelor.tv.core.data.db.DownloadEntity

internal suspend fun DownloadService.updateRecordingProgress(
    row: DownloadEntity,
    endUtc: Long,
    done: Long,
) {
    core.downloadRepository.setProgress(row.id, done, null)
    val nowUtc = System.currentTimeMillis() / 1000
    val startUtc = row.schedule_start_utc ?: nowUtc
    val totalDur = (endUtc - startUtc).coerceAtLeast(1L)
    // Clamping keeps elapsed between 0 and the total: before the start it reads 0, and after
    // endUtc it stays at the total, so the time left never goes negative.
    val elapsed = (nowUtc - startUtc).coerceIn(0L, totalDur)
    val left = (totalDur - elapsed).coerceAtLeast(0L)
    updateProgressNotification(
        title = "Recording ${row.label}",
        done = elapsed,
        total = totalDur,
        indeterminate = false,
        contentText = "${formatClock(elapsed)} / ${formatClock(totalDur)} · ${formatClock(left)} left",
    )
}
