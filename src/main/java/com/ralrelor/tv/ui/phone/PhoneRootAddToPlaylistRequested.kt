/*
 * Callback that wraps a chosen playlist item as AddToPlaylistTarget.Movie and writes it into the
 * shared add-to-playlist state.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.settings.UserPlaylistItem

internal class PhoneRootAddToPlaylistRequested(
    private val addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) : (UserPlaylistItem) -> Unit {
    override fun invoke(item: UserPlaylistItem) {
        addToPlaylistFor.value = AddToPlaylistTarget.Movie(item)
    }
}
