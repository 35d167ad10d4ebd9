/*
 * Models each screen of the series browser as one case of a sealed type, so a `when` over the
 * current view must handle every case; each case carries the data its screen needs, and
 * IntegrationEpisodes nests the IntegrationLibrary it belongs to.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity

/** Internal navigation for the series tree. */
sealed class SeriesView {
    data object Categories : SeriesView()
    /**
     * The category is nullable, so a grid can be opened without one.
     */
    data class Grid(val category: SeriesCategoryEntity?) : SeriesView()
    data class Detail(val series: SeriesItemEntity) : SeriesView()
    /**
     * Only playUrl is required among the stream fields; the defaults mean playback from zero, no
     * extra headers, an empty canonical key and no fallback URL.
     */
    data class Player(
        val series: SeriesItemEntity,
        val episode: SeriesEpisodeEntity,
        val playUrl: String,
        /** Resume point, in ms. */
        val startPositionMs: Long = 0L,
        /** Request headers sent with the stream. */
        val httpHeaders: Map<String, String> = emptyMap(),
        /** Canonical key of the series. */
        val canonicalId: String = "",
        /** Alternate stream URL. */
        val fallbackUrl: String? = null,
    ) : SeriesView()
    data class IntegrationLibrary(
        val connectionId: String,
        val libraryId: String,
        val title: String,
        val provider: String,
    ) : SeriesView()
    /**
     * Holds its parent library, which carries the connection and library ids; overview defaults to
     * empty and posterUrl to null.
     */
    data class IntegrationEpisodes(
        val library: IntegrationLibrary,
        val seriesRemoteId: String,
        val title: String,
        val overview: String = "",
        val posterUrl: String? = null,
    ) : SeriesView()
    data class UserPlaylistView(
        val playlistId: String,
        val playlistName: String,
    ) : SeriesView()
}
