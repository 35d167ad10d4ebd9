/*
 * Models the movie section's screens as a closed set of states, so a `when` over MoviesView must
 * cover every screen; Categories holds no data, and the other states hold what their screen needs.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

sealed class MoviesView {
    data object Categories : MoviesView()
    data class Grid(val category: VodCategoryEntity?) : MoviesView()
    data class Detail(val movie: VodStreamEntity) : MoviesView()
    /**
     * Only movie and playUrl are required, since position, headers, canonicalId and fallbackUrl
     * all have empty or zero defaults.
     */
    data class Player(
        val movie: VodStreamEntity,
        val playUrl: String,
        /** Resume position in milliseconds (0 = start from beginning). */
        val startPositionMs: Long = 0L,
        val httpHeaders: Map<String, String> = emptyMap(),
        val canonicalId: String = "",
        val fallbackUrl: String? = null,
    ) : MoviesView()
    data class UserPlaylistView(val playlistId: String, val playlistName: String) : MoviesView()
    data class IntegrationLibrary(
        val connectionId: String,
        val libraryId: String,
        val title: String,
        val provider: String,
    ) : MoviesView()
    /**
     * Holds a whole IntegrationLibrary value, so the item keeps its connection and library ids
     * with it.
     */
    data class IntegrationDetail(
        val library: IntegrationLibrary,
        val item: MediaCatalogItem,
    ) : MoviesView()
}
