/*
 * Shows one download: its label, kind, status and size, any error, and a progress bar while it
 * runs with a known size. It also shows the buttons that the row's status allows, each one calling
 * the view model. Delete, which also removes the file, is offered for every status.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.ui.downloads.DownloadsViewModel
import com.ralrelor.tv.ui.storage.formatBytes

/** One row of the download queue: its status and progress, and what can be done with it. */
@Composable
internal fun DownloadRow(
    download: DownloadEntity,
    onPlayLocal: (DownloadEntity) -> Unit,
    vm: DownloadsViewModel,
    cloudActive: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(download.label, style = MaterialTheme.typography.titleSmall)
        val total = download.total_bytes
        // With a known positive total the size reads as received / total. A null or zero total
        // shows only the received bytes.
        val size = if (total != null && total > 0L) {
            "${formatBytes(download.received_bytes)} / ${formatBytes(total)}"
        } else {
            formatBytes(download.received_bytes)
        }
        Text("${download.kind} · ${download.status} · $size", style = MaterialTheme.typography.labelSmall)
        download.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        // The bar shows only while the row is running with a positive total, which also rules out
        // dividing by zero. The fraction is clamped to 0..1 in case received exceeds total.
        if (download.status == "running" && total != null && total > 0L) {
            LinearProgressIndicator(
                progress = { (download.received_bytes.toFloat() / total).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row {
            // Statuses not listed here, such as cloud_queued, offer only Delete. Reminder rows get
            // no Stop button, and a complete row offers an upload only when cloudActive is true.
            when (download.status) {
                "complete" -> {
                    TextButton(onClick = { onPlayLocal(download) }) { Text("Play") }
                    if (cloudActive) TextButton(onClick = { vm.uploadToCloud(download.id) }) { Text("Upload to cloud") }
                }
                "queued", "running", "scheduled" ->
                    if (download.kind != "reminder") TextButton(onClick = { vm.stop(download.id) }) { Text("Stop") }
                "stopped" -> TextButton(onClick = { vm.resume(download.id) }) { Text("Resume") }
                "error" -> TextButton(onClick = { vm.retry(download.id) }) { Text("Retry") }
                // A failed upload is queued for the cloud again.
                "cloud_error" -> TextButton(onClick = { vm.uploadToCloud(download.id) }) { Text("Retry upload") }
            }
            TextButton(onClick = { vm.delete(download.id, deleteFile = true) }) { Text("Delete") }
        }
    }
}
