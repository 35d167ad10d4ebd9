/*
 * Renders the Downloads section as one lazy list: first the local download entries, then, when the
 * cloud setting is on, a cloud header and one row per cloud file with Play and Delete buttons. All
 * data comes from the downloads view model's flows, collected as Compose state, so the list
 * redraws whenever any of them emits. The cloud list is refreshed through a launched effect keyed
 * on the cloud setting.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.ui.downloads.DownloadsViewModel
import com.ralrelor.tv.ui.storage.formatBytes

/** The Downloads section: the download queue and the cloud files. */
@Composable
internal fun PhoneDownloadsSection(
    downloadsVm: DownloadsViewModel,
    onPlayLocal: (DownloadEntity) -> Unit,
    onPlayCloud: (String, String, Long) -> Unit = PhoneDownloadsNoOpPlayback,
) {
    val items = downloadsVm.items.collectAsState()
    val cloudEnabled = downloadsVm.cloudEnabled.collectAsState()
    val cloudActive = downloadsVm.cloudActive.collectAsState()
    val cloudHeader = downloadsVm.cloudHeader.collectAsState()
    val cloud = downloadsVm.cloud.collectAsState()
    // The cloud list is reloaded each time the section opens, and once the cloud setting is read.
    LaunchedEffect(cloudEnabled.value) { downloadsVm.refreshCloud() }
    val downloads = items.value
    // The row content is built from this composition's snapshot of the list and shares the
    // cloudActive state, so every local row sees the same cloud status.
    val row = DownloadItemContent(downloads, onPlayLocal, downloadsVm, cloudActive)
    LazyColumn(Modifier.fillMaxSize()) {
        // The empty message looks only at local entries; with the cloud enabled, cloud files still
        // follow below it.
        if (downloads.isEmpty()) {
            item { Text("No downloads, recordings or reminders yet.", Modifier.padding(16.dp)) }
        }
        // Keys come from each entity through DownloadEntityIdKey, so a row keeps its state when
        // entries are added or reordered.
        items(downloads.size, key = { DownloadEntityIdKey(downloads[it]) }) { row.Content(this, it) }
        if (cloudEnabled.value) {
            // Lazy list keys must be unique across the whole list, and Compose throws on a
            // duplicate. This fixed key must therefore differ from every download key and every
            // cloud file key.
            item(key = "cloud-header") { CloudFilesItem(cloudHeader, cloud).Content(this) }
            items(cloud.value.files, key = CloudFileKey) { file ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(file.name, style = MaterialTheme.typography.bodyMedium)
                    Text(formatBytes(file.size), style = MaterialTheme.typography.labelSmall)
                    Row {
                        TextButton(onClick = CloudPlayAction(downloadsVm, file, onPlayCloud)) { Text("Play") }
                        TextButton(onClick = CloudDeleteAction(downloadsVm, file)) { Text("Delete") }
                    }
                }
            }
        }
    }
}
