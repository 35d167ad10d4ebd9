/*
 * Shows a local-storage settings screen built from the view model's state flow: device free space,
 * app usage, and one row per cleanable category. Entering the screen triggers one refresh.
 * Pressing Clean only records a pending target in local state, which opens a confirmation dialog;
 * the view model's cleanup runs only when Delete is pressed. While a load or cleanup is in
 * progress, a spinner appears and every Clean button is disabled.
 */
package com.ralrelor.tv.ui.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrelor.tv.core.storage.StorageCategory
import com.ralrelor.tv.core.storage.StorageCleanupTarget
import com.ralrelor.tv.core.storage.StorageSnapshot

@Composable
fun StorageSettingsContent(vm: StorageViewModel, modifier: Modifier = Modifier) {
    val state by vm.state.collectAsState()
    // The pending cleanup target; null means no dialog is shown.
    var confirm by remember { mutableStateOf<StorageCleanupTarget?>(null) }
    // The Unit key makes the effect run once when this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    Column(modifier) {
        Text("Local storage", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        state.snapshot?.let { s ->
            val freePct = if (s.deviceTotalBytes > 0) (s.deviceFreeBytes * 100 / s.deviceTotalBytes).toInt() else 0
            ListItem(
                headlineContent = { Text("App-managed storage") },
                supportingContent = { Text("Device free: $freePct%") },
                trailingContent = { Text(formatBytes(s.appBytes)) },
            )
            // Scales the percentage to the 0–1 fraction the indicator expects, e.g. 75 becomes
            // 0.75.
            LinearProgressIndicator(progress = { s.deviceUsedPercent / 100f }, modifier = Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=8.dp))
            HorizontalDivider()
            // Passing busy as cleaning != null disables all four Clean buttons while any cleanup
            // runs. The lambda only opens the confirmation dialog.
            StorageRow("Recordings & downloads", "Completed local media. Active, queued, scheduled and cloud items are preserved.", s.media, state.cleaning != null) { confirm = StorageCleanupTarget.MEDIA }
            StorageRow("Timeshift & temporary files", "Old orphaned buffers and recording spill files. Active playback is preserved.", s.temporary, state.cleaning != null) { confirm = StorageCleanupTarget.TEMPORARY }
            StorageRow("Guide & catalogue database", "Includes stream catalogues and settings. Cleanup removes programme-guide data only.", s.guideDatabase, state.cleaning != null) { confirm = StorageCleanupTarget.GUIDE }
            StorageRow("Downloaded subtitles & caches", "Subtitle, update and source-catalogue files that can be downloaded again.", s.caches, state.cleaning != null) { confirm = StorageCleanupTarget.CACHES }
            // This row has no Clean button; it just reports otherBytes.
            ListItem(headlineContent = { Text("Credentials & IPTV login secrets") }, supportingContent = { Text("Preserved") }, trailingContent = { Text(formatBytes(s.otherBytes)) })
        }
        // The spinner covers both the initial load and a running cleanup.
        if (state.loading || state.cleaning != null) Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
        state.message?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) }
    }
    // Dismissing, Cancel and Delete all clear confirm, which closes the dialog. Delete clears it
    // before starting the cleanup.
    confirm?.let { action ->
        val freed = state.snapshot?.let { s -> category(s, action) }?.bytes ?: 0L
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { Button(onClick = { confirm = null; vm.cleanup(action) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
            title = { Text(confirmTitle(action)) },
            text = { Text(confirmMessage(action, freed)) },
        )
    }
}

@Composable private fun StorageRow(title: String, detail: String, category: StorageCategory, busy: Boolean, onCleanup: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        trailingContent = { Column(horizontalAlignment = Alignment.End) { Text(formatBytes(category.bytes)); TextButton(onClick = onCleanup, enabled = category.cleanupEnabled && !busy) { Text("Clean") } } },
    )
    HorizontalDivider()
}

/**
 * None of these `when` expressions has an else branch, so a new target must be added to each of
 * them for the code to compile.
 */
private fun category(snapshot: StorageSnapshot, target: StorageCleanupTarget): StorageCategory = when(target) {
    StorageCleanupTarget.MEDIA -> snapshot.media
    StorageCleanupTarget.TEMPORARY -> snapshot.temporary
    StorageCleanupTarget.GUIDE -> snapshot.guideDatabase
    StorageCleanupTarget.CACHES -> snapshot.caches
}

private fun confirmTitle(target: StorageCleanupTarget) = when(target) {
    StorageCleanupTarget.MEDIA -> "Delete completed local media?"
    StorageCleanupTarget.TEMPORARY -> "Clear old temporary files?"
    StorageCleanupTarget.GUIDE -> "Clear downloaded programme guide?"
    StorageCleanupTarget.CACHES -> "Clear downloaded caches?"
}

/**
 * The GUIDE message ignores the byte amount and describes the effect on the listings instead.
 */
private fun confirmMessage(target: StorageCleanupTarget, bytes: Long): String {
    val amount = formatBytes(bytes)
    return when(target) {
        StorageCleanupTarget.MEDIA -> "$amount will be permanently deleted. Active, queued, scheduled and cloud files are kept."
        StorageCleanupTarget.TEMPORARY -> "$amount of stale timeshift/spill data will be deleted. Active playback and recording are kept."
        StorageCleanupTarget.GUIDE -> "Programme listings will be removed and remain empty until the next EPG refresh. Channels, movies, shows, settings and downloads are kept."
        StorageCleanupTarget.CACHES -> "$amount of subtitle, update and catalogue cache files will be deleted and downloaded again when needed."
    }
}
