package com.ralrelor.tv.core.downloads

import com.ralrelor.tv.core.data.db.DownloadEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/** Programme-aware recording (EPG). */
suspend fun DownloadRepository.enqueueRecording(
    endUtc: Long,
    startUtc: Long,
    channelName: String,
    programmeTitle: String,
    playlistId: String?,
    streamId: Long,
    epgChannelId: String?,
    recordDirectToCloud: Boolean,
): DownloadEntity = withContext(Dispatchers.IO) {
    // Times are epoch seconds; a programme ending exactly now is already rejected.
    if (endUtc <= System.currentTimeMillis() / 1000) error("Programme has already ended.")
    // Rejects zero-length and reversed windows.
    if (startUtc >= endUtc) error("Invalid programme times.")
    // The start time keeps labels distinct when the same programme title recurs on one channel.
    val label = "${sanitizeFileName(channelName)}_${sanitizeFileName(programmeTitle)}_$startUtc"
    val target = uniqueFile(downloadsDir("epg-recordings"), label, "ts")
    // A null playlistId falls back to the last used playlist from settings.
    insert(
        DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "recording",
            status = "scheduled",
            title = "$channelName — $programmeTitle",
            sourceUrl = null,
            localPath = target.absolutePath,
            playlistId = playlistId ?: settings.load().lastPlaylistId,
            streamId = streamId,
            epgChannelId = epgChannelId,
            scheduledStartUtc = startUtc,
            scheduledEndUtc = endUtc,
            recordDirectToCloud = recordDirectToCloud,
        ),
    )
}
