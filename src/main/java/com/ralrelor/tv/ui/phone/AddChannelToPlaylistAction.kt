/*
 * Callable menu action that runs dismiss first, then forwards the stream to the add-to-playlist
 * callback as a Channel target.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.LiveUiState

internal class AddChannelToPlaylistAction(
    private val dismiss: () -> Unit,
    private val onRequestAddToPlaylist: (AddToPlaylistTarget) -> Unit,
    private val stream: LiveStreamEntity, private val live: LiveUiState,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        // If no playlist is selected, a null id is passed on as an empty string.
        onRequestAddToPlaylist(AddToPlaylistTarget.Channel(stream, live.selectedPlaylistId ?: ""))
    }
}
