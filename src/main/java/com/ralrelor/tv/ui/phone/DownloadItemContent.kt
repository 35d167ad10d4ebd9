/*
 * Renders the download at a list index through DownloadRow, passing the play callback, the view
 * model and the current cloud-active flag.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.ui.downloads.DownloadsViewModel

/** Single download row body for LazyColumn items. */
internal class DownloadItemContent(
    private val items: List<Any?>,
    private val onPlayLocal: (DownloadEntity) -> Unit,
    private val vm: DownloadsViewModel,
    private val cloudActive: State<Boolean>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if that index holds anything but a DownloadEntity, so
        // this must only be used for download positions.
        val download = items[index] as DownloadEntity
        DownloadRow(
            download,
            onPlayLocal,
            vm,
            cloudActive.value,
        )
    }
}
