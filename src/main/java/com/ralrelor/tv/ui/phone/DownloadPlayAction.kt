/*
 * Starts local playback of a downloaded file, as a function that takes a DownloadEntity row. It
 * reads a resume position for the row, clears the live play URL and backs the movie and series
 * screens out. Only after that does it publish a LocalPlayback into the shared localPlay state.
 */
package com.ralrelor.tv.ui.phone

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadPlayAction(
    private val rootScope: CoroutineScope,
    private val ctx: Context,
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val localPlay: MutableState<LocalPlayback?>,
) : (DownloadEntity) -> Unit {
    override fun invoke(row: DownloadEntity) {
        // A row with a blank dest_path does nothing: no coroutine is launched and localPlay keeps
        // its current value.
        if (row.dest_path.isNotBlank()) {
            rootScope.launch {
                val app = ctx.applicationContext as RalreLorApplication
                val resumeMs = vodResumeMsForDownload(app, row)
                // The resume lookup runs first inside the coroutine, so the other screens are
                // cleared only once it has returned.
                liveVm.clearPlayUrl()
                moviesVm.goBack()
                seriesVm.goBack()
                localPlay.value = buildLocalPlayback(row, resumeMs)
            }
        }
    }
}
