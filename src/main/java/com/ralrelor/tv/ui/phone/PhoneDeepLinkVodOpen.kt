package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.home.VodDeepLink
import com.ralrelor.tv.home.VodDeepLinkTarget
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the movie or series a VOD deep link names: looks it up in its library, switches to its
 * section and opens its detail there. A link to an item no longer in the library does nothing.
 */
internal class PhoneDeepLinkVodOpen(
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val onSection: (PhoneSection) -> Unit,
) : FlowCollector<VodDeepLinkTarget> {
    override suspend fun emit(value: VodDeepLinkTarget) {
        when (value.kind) {
            VodDeepLink.KIND_MOVIE -> moviesVm.movieById(value.libraryId, value.itemId) { movie ->
                if (movie != null) {
                    onSection(PhoneSection.Movies)
                    moviesVm.openRecentDetail(movie)
                }
            }
            VodDeepLink.KIND_SERIES -> seriesVm.seriesById(value.libraryId, value.itemId) { series ->
                if (series != null) {
                    onSection(PhoneSection.Series)
                    seriesVm.openRecentSeries(series)
                }
            }
        }
    }
}
