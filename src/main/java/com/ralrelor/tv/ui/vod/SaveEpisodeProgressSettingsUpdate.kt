/*
 * Records the playback position of an episode in vodEpisodeProgress. Library and series ids come
 * from the series row and the episode id comes from the episode row.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.VodProgress

internal class SaveEpisodeProgressSettingsUpdate(
    private val series: SeriesItemEntity,
    private val episode: SeriesEpisodeEntity,
    private val posSec: Long,
    private val durSec: Long?,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        // Unlike the download variant, the playlist id always comes from lastPlaylistId, and it is
        // empty when that is null.
        val snapshot = VodProgress.buildEpisode(
            current.lastPlaylistId.orEmpty(),
            series.library_id,
            series.series_id,
            episode.episode_id,
            posSec,
            durSec,
            false,
        )
        return current.copy(
            vodEpisodeProgress = VodProgress.upsertEpisode(current.vodEpisodeProgress, snapshot),
        )
    }
}
