/*
 * Settings transform that records a live stream as recently played. It copies the stream's fields
 * into a bookmark snapshot tagged with the current playlist and pushes that snapshot onto the
 * recent channels list through RecentlyPlayed.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.ChannelBookmarkSnapshot
import com.ralrelor.tv.core.settings.RecentlyPlayed

internal class RecordRecentlyPlayedTransform(
    private val model: LiveViewModel,
    private val stream: LiveStreamEntity
) : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings): AppSettings {
        // The playlist id is the view model's selected playlist, then the last stored playlist,
        // and otherwise an empty string.
        val playlistId = model._state.value.selectedPlaylistId ?: settings.lastPlaylistId ?: ""
        val snapshot = ChannelBookmarkSnapshot(
            streamId = stream.stream_id,
            libraryId = stream.library_id,
            playlistId = playlistId,
            name = stream.name,
            stream_icon = stream.stream_icon,
            category_id = stream.category_id,
            epg_channel_id = stream.epg_channel_id,
            tv_archive = stream.tv_archive,
            tv_archive_duration = stream.tv_archive_duration
        )
        // RecentlyPlayed.push decides how the list is ordered or trimmed.
        return settings.copy(recentChannels = RecentlyPlayed.push(settings.recentChannels, snapshot))
    }
}
