/*
 * Settings update that adds a series to recentSeries as a bookmark snapshot built from the series
 * row and the settings being updated.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.ChannelBookmarkSnapshot
import com.ralrelor.tv.core.settings.RecentlyPlayed

internal class RecentlyPlayedSeriesSettingsUpdate(private val series: SeriesItemEntity) :
    (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // The playlist id comes from the settings passed in rather than from the series; a null
        // lastPlaylistId is stored as an empty string.
        val snapshot = ChannelBookmarkSnapshot(
            streamId = series.series_id,
            libraryId = series.library_id,
            playlistId = s.lastPlaylistId.orEmpty(),
            name = series.name,
            stream_icon = series.cover,
            category_id = series.category_id,
        )
        // Ordering and trimming of the list are decided by RecentlyPlayed.push.
        return s.copy(recentSeries = RecentlyPlayed.push(s.recentSeries, snapshot))
    }
}
