package com.ralrelor.tv.core.downloads

import com.ralrelor.tv.core.data.db.DownloadEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/** Programme-aware reminder (no file). */
suspend fun DownloadRepository.enqueueReminder(
    endUtc: Long,
    channelName: String,
    programmeTitle: String,
    playlistId: String?,
    streamId: Long,
    epgChannelId: String?,
    startUtc: Long,
): DownloadEntity = withContext(Dispatchers.IO) {
    // Only the end is checked: a programme already running can still get a reminder, and startUtc
    // is not validated.
    if (endUtc <= System.currentTimeMillis() / 1000) error("Programme has already ended.")
    // A reminder has no file, so localPath is empty and sourceUrl null.
    insert(
        DownloadEntity(
            id = UUID.randomUUID().toString(),
            kind = "reminder",
            status = "scheduled",
            title = "$channelName — $programmeTitle",
            sourceUrl = null,
            localPath = "",
            playlistId = playlistId ?: settings.load().lastPlaylistId,
            streamId = streamId,
            epgChannelId = epgChannelId,
            scheduledStartUtc = startUtc,
            scheduledEndUtc = endUtc,
        ),
    )
}
