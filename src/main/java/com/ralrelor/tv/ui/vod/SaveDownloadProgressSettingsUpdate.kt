/*
 * Builds an episode progress snapshot from explicit ids and a position, then upserts it into the
 * settings' vodEpisodeProgress.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.VodProgress

internal class SaveDownloadProgressSettingsUpdate(
    private val playlistId: String?,
    private val libraryId: String,
    private val seriesId: Long,
    private val episodeId: Long,
    private val posSec: Long,
    private val durSec: Long?,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        // A null playlistId falls back to the settings' lastPlaylistId, and to an empty string if
        // that is also null.
        val snapshot = VodProgress.buildEpisode(
            playlistId ?: current.lastPlaylistId.orEmpty(),
            libraryId,
            seriesId,
            episodeId,
            posSec,
            durSec,
            false,
        )
        // The existing progress list and the new snapshot go to VodProgress.upsertEpisode, which
        // decides whether to replace or add.
        return current.copy(
            vodEpisodeProgress = VodProgress.upsertEpisode(current.vodEpisodeProgress, snapshot),
        )
    }
}
