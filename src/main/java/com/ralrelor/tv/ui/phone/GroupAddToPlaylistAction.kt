/*
 * Callable that takes a list of streams and forwards them to the add-to-playlist callback as a
 * Group target, together with the category name and the selected playlist id.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.LiveUiState

internal class GroupAddToPlaylistAction(
    private val onRequestAddToPlaylist: (AddToPlaylistTarget) -> Unit,
    private val cat: LiveCategoryEntity, private val live: LiveUiState,
) : (List<LiveStreamEntity>) -> Unit {
    /**
     * Unlike the single-channel actions, no dismiss runs here, and a null playlist id becomes an
     * empty string.
     */
    override fun invoke(streams: List<LiveStreamEntity>) = onRequestAddToPlaylist(
        AddToPlaylistTarget.Group(cat.category_name, streams, live.selectedPlaylistId ?: ""),
    )
}
