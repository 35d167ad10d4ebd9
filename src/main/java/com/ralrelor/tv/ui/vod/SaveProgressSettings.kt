/*
 * Settings transform that records the playback position of a movie by upserting a progress record
 * into vodMovieProgress. The playlist id comes only from lastPlaylistId in the current settings,
 * so callers cannot pick it, while the library and stream ids come from the movie.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.VodProgress

internal class SaveProgressSettings(
    private val movie: VodStreamEntity,
    private val posSec: Long,
    private val durSec: Long?,
) : (AppSettings) -> AppSettings {
    /**
     * An empty string is used when no playlist id is stored, and a null durSec is passed through
     * as is.
     */
    override fun invoke(current: AppSettings) =
        current.copy(
            vodMovieProgress =
                VodProgress.upsertMovie(
                    current.vodMovieProgress,
                    VodProgress.buildMovie(
                        current.lastPlaylistId.orEmpty(),
                        movie.library_id,
                        movie.stream_id,
                        posSec,
                        durSec,
                        false,
                    ),
                ),
        )
}
