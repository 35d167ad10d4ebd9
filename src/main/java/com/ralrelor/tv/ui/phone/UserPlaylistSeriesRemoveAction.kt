/*
 * Remove callback that first clears the shared menu target, then asks UserPlaylistsViewModel to
 * remove the item from the playlist.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel

internal class UserPlaylistSeriesRemoveAction(
    private val userPlaylistsVm: UserPlaylistsViewModel,
    private val playlist: UserPlaylist,
    private val item: UserPlaylistItem,
    private val menuForDelegate: MutableState<UserPlaylistItem?>,
) : Function0<Unit> {
    override fun invoke() {
        // Cleared before the removal call, so the menu target no longer points at the item being
        // removed.
        menuForDelegate.value = null
        // Passes playlist.id together with the item's kind, libraryId, playlistId and itemId.
        userPlaylistsVm.removeItem(
                playlist.id,
                item.kind,
                item.libraryId,
                item.playlistId,
                item.itemId,
        )
    }
}
