/*
 * Shows the cloud section header: a title naming the cloud folder and one status line summarizing
 * the listing. Both values are read from State holders inside Content, so the block redraws when
 * either changes, and the scope parameter is unused.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.ui.storage.formatBytes

import com.ralrelor.tv.ui.downloads.DownloadsViewModel

/** Cloud files header entry in the list. */
internal class CloudFilesItem(
    private val cloudHeader: State<String>,
    private val cloud: State<DownloadsViewModel.CloudFilesUi>,
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val header = cloudHeader.value
            // A blank header falls back to the fixed folder name.
            Text(
                "Cloud (${if (header.isBlank()) "RalreLorRecordings" else header})",
                style = MaterialTheme.typography.titleSmall,
            )
            val c = cloud.value
            // Loading shows only while no files are listed, so a refresh keeps showing the count,
            // and an error outranks the empty and count texts. For example, 3 files give "3
            // file(s) · " followed by formatBytes of totalBytes.
            val status = when {
                c.loading && c.files.isEmpty() -> "Loading…"
                c.error != null -> c.error!!
                c.files.isEmpty() -> "No files in the cloud yet."
                else -> "${c.files.size} file(s) · ${formatBytes(c.totalBytes)}"
            }
            // Errors render in light red and other statuses in grey-blue.
            Text(
                status,
                style = MaterialTheme.typography.labelSmall,
                color = if (c.error != null) Color(0xFFFF8A80) else Color(0xFFB0BEC5),
            )
        }
    }
}
