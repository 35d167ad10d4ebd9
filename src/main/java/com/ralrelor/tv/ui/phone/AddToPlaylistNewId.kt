/*
 * Callback that takes a new id and forwards it, with the held view model and target, to
 * dispatchAddToPlaylist.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel

internal class AddToPlaylistNewId(
    private val userPlaylistsVm: UserPlaylistsViewModel,
    private val target: AddToPlaylistTarget,
) : (String) -> Unit {
    override fun invoke(newId: String) {
        dispatchAddToPlaylist(userPlaylistsVm, target, newId)
    }
}
