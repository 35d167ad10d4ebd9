package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

internal class LocalPlaybackStarter(
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val localPlay: MutableState<LocalPlayback?>,
) : (String, String, Long) -> Unit {
    /**
     * Same order as DownloadPlayAction: clear the live URL, back out of movies and series, then
     * set localPlay. Always marked as cloud playback of a file of [sizeBytes].
     */
    override fun invoke(uri: String, label: String, sizeBytes: Long) {
        liveVm.clearPlayUrl()
        moviesVm.goBack()
        seriesVm.goBack()
        localPlay.value = LocalPlayback(uri, label, isCloud = true, cloudSizeBytes = sizeBytes)
    }
}
