/*
 * Builds a playlist item for the chosen series through the series view model. When its callback
 * delivers the item, it wraps it as AddToPlaylistTarget.Series and stores it in addToPlaylistFor.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

internal class SeriesPlaylistPicker(
    private val seriesVm: VodSeriesViewModel,
    private val addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) : (SeriesItemEntity) -> Unit {
    override fun invoke(series: SeriesItemEntity) {
        seriesVm.buildPlaylistItem(series) { addToPlaylistFor.value = AddToPlaylistTarget.Series(it) }
    }
}
