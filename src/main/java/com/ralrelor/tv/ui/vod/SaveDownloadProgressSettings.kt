/*
 * Settings transform that builds a movie progress record from the given ids and position and
 * upserts it into vodMovieProgress, returning an updated copy of the settings.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.VodProgress

internal class SaveDownloadProgressSettings(
    private val playlistId: String?,
    private val libraryId: String,
    private val streamId: Long,
    private val posSec: Long,
    private val durSec: Long?,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        // Playlist id precedence is the explicit argument, then lastPlaylistId, then an empty
        // string; for example, a null argument with lastPlaylistId "p1" stores "p1".
        val pid = playlistId ?: current.lastPlaylistId ?: ""
        val next =
            VodProgress.upsertMovie(
                current.vodMovieProgress,
                VodProgress.buildMovie(pid, libraryId, streamId, posSec, durSec, false),
            )
        return current.copy(vodMovieProgress = next)
    }
}
