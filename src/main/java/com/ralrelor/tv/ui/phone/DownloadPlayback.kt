package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.data.db.DownloadEntity

/**
 * Where a downloaded movie or episode resumes, in ms: the row's own checkpoint, else the saved
 * progress of that movie or episode in the playlist it came from.
 */
internal suspend fun vodResumeMsForDownload(app: RalreLorApplication, row: DownloadEntity): Long {
    if (row.resume_position_ms > 0L) return row.resume_position_ms
    val settings = app.core.settingsRepository.load()
    val seconds = when {
        row.episode_id != null -> settings.vodEpisodeProgress.firstOrNull {
            it.playlistId == row.playlist_id && it.episodeId == row.episode_id
        }?.positionSeconds
        row.stream_id != null -> settings.vodMovieProgress.firstOrNull {
            it.playlistId == row.playlist_id && it.streamId == row.stream_id
        }?.positionSeconds
        else -> null
    }
    return (seconds ?: 0L) * 1000L
}

/** The local playback of a finished download, resuming at [resumeMs] (a TS recording at its byte checkpoint). */
internal fun buildLocalPlayback(row: DownloadEntity, resumeMs: Long): LocalPlayback {
    val isTs = row.dest_path.endsWith(".ts", ignoreCase = true)
    val total = row.total_bytes ?: 0L
    return LocalPlayback(
        uri = row.dest_path,
        title = row.label,
        downloadId = row.id,
        downloadPath = row.dest_path,
        resumeIsTs = isTs,
        resumeStartMs = if (isTs) 0L else resumeMs,
        resumeStartFraction = if (isTs && total > 0L) (row.resume_byte_offset.toFloat() / total).coerceIn(0f, 1f) else 0f,
    )
}
