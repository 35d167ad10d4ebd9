/*
 * Settings transform that snapshots a movie and adds it to the recent movies list through
 * RecentlyPlayed.push. The snapshot takes its playlist id from the current settings, so the result
 * depends on which playlist id was last stored before this runs.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.ChannelBookmarkSnapshot
import com.ralrelor.tv.core.settings.RecentlyPlayed

internal class RecordRecentlyPlayedSettings(private val movie: VodStreamEntity) :
    (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        // When no playlist id is stored, the snapshot gets an empty string instead of failing.
        val pid = current.lastPlaylistId.orEmpty()
        val snap =
            ChannelBookmarkSnapshot(
                streamId = movie.stream_id,
                libraryId = movie.library_id,
                playlistId = pid,
                name = movie.name,
                stream_icon = movie.stream_icon,
                category_id = movie.category_id,
            )
        // Only recentMovies is replaced; the rest of the settings carry over through copy.
        return current.copy(
            recentMovies =
                RecentlyPlayed.push(
                    current.recentMovies,
                    snap,
                ),
        )
    }
}
