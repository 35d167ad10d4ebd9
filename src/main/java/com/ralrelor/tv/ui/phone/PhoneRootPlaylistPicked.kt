/*
 * Resets navigation when a playlist is picked. The live view model switches to the new id, both
 * VOD view models go back to their category lists, the live screen returns to Groups, and search
 * is closed with its query emptied.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

internal class PhoneRootPlaylistPicked(
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val liveViewState: MutableState<LiveView>,
    private val searchActiveState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(pid: String) {
        liveVm.selectPlaylist(pid)
        moviesVm.resetToCategories()
        seriesVm.resetToCategories()
        writeLiveView(liveViewState, LiveView.Groups)
        // Close search and clear the query.
        writeSearchActive(searchActiveState, false)
        // Emptying the query as well as closing search means the next search starts blank.
        writeSearchQuery(searchQueryState, "")
    }
}
