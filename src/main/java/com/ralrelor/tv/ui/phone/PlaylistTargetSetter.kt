/*
 * Records the chosen AddToPlaylistTarget in the shared addToPlaylistFor state, overwriting any
 * earlier target.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class PlaylistTargetSetter(
    private val addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) : (AddToPlaylistTarget) -> Unit {
    override fun invoke(it: AddToPlaylistTarget) { addToPlaylistFor.value = it }
}
