/*
 * Menu action that removes one entry from a user playlist through the view model, identifying it
 * by the playlist ID and by the item's kind, library, playlist and item IDs.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel

internal class UserPlaylistItemRemoveAction(
    private val dismiss: () -> Unit,
    private val item: UserPlaylistItem?,
    private val userPlaylistsVm: UserPlaylistsViewModel,
    private val playlist: UserPlaylist,
) : () -> Unit {

    override fun invoke() {
        dismiss.invoke()
        // The menu is dismissed even when no item is set, and in that case nothing is removed.
        if (item != null) {
            userPlaylistsVm.removeItem(
                playlist.id,
                item.kind,
                item.libraryId,
                item.playlistId,
                item.itemId,
            )
        }
    }
}
