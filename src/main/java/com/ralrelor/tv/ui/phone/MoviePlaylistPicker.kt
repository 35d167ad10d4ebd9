/*
 * Asks the movies view model to build a playlist item for the chosen movie. It passes a
 * PhoneRootAddToPlaylistRequested built around addToPlaylistFor as the callback for the result.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.ui.vod.VodMoviesViewModel

internal class MoviePlaylistPicker(
    private val moviesVm: VodMoviesViewModel,
    private val addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) : (VodStreamEntity) -> Unit {
    override fun invoke(movie: VodStreamEntity) {
        moviesVm.buildPlaylistItem(movie, PhoneRootAddToPlaylistRequested(addToPlaylistFor))
    }
}
