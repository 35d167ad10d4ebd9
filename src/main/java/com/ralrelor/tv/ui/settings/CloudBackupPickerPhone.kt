/*
 * Shows phone dialogs for picking a cloud backup to restore. The picker lists the given backups,
 * or shows an empty state with a retry button. Tapping a row stores that backup in local state,
 * which replaces the list with a confirmation dialog. Only confirming that dialog passes the
 * backup's id to onConfirmRestore. A separate dialog shows a listing error with retry and cancel
 * actions, and fetching and retrying are left to the caller.
 */
package com.ralrelor.tv.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.backup.CloudBackupSummary
import com.ralrelor.tv.ui.storage.formatBytes

@Composable
fun PhoneCloudBackupPickerDialog(
    backups: List<CloudBackupSummary>,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onConfirmRestore: (Long) -> Unit,
) {
    // Backup the user tapped and has not yet confirmed. While it is null the list dialog is shown,
    // and it is held only while this composable stays in composition.
    var pendingConfirm by remember { mutableStateOf<CloudBackupSummary?>(null) }

    if (pendingConfirm != null) {
        // The local val keeps the chosen summary for the button lambda, which clears
        // pendingConfirm before reading chosen.id.
        val chosen = pendingConfirm!!
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingConfirm = null
                        onConfirmRestore(chosen.id)
                    },
                    content = { Text("Restore") },
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm = null }, content = { Text("Cancel") })
            },
            title = { Text("Overwrite this device?") },
            text = {
                Text(
                    "This will replace all local settings and catalogues on this device with the cloud snapshot " +
                        "from ${cloudBackupDeviceTitle(chosen)} (${cloudBackupRowTimestamp(chosen)}). " +
                        "This cannot be undone.",
                )
            },
        )
        // Returning here means the list dialog is not composed during confirmation, so only one
        // AlertDialog shows at a time. Cancel or dismiss sets pendingConfirm back to null, and the
        // list reappears on the next recomposition.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (backups.isEmpty()) {
                // Retry is offered only in the empty state. When backups exist the confirm slot
                // stays empty, because tapping a row is the action.
                TextButton(onClick = onRetry, content = { Text("Try again") })
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("Close") })
        },
        title = { Text("Restore from cloud") },
        text = {
            if (backups.isEmpty()) {
                Text(
                    "No cloud backups were found for this account yet. Upload from another device first, or try again.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The 360dp height cap lets a long backup list scroll inside the dialog instead of
                // stretching it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    // Rows are keyed by backup id, so ids must be unique, because LazyColumn
                    // rejects duplicate keys.
                    items(backups, key = { it.id }) { summary ->
                        CloudBackupPickerRow(
                            summary = summary,
                            onSelect = { pendingConfirm = summary },
                        )
                        // A divider follows every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        },
    )
}

@Composable
private fun CloudBackupPickerRow(
    summary: CloudBackupSummary,
    onSelect: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row, not just its text, responds to
    // taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(vertical = 12.dp, horizontal = 4.dp),
    ) {
        val title = cloudBackupDeviceTitle(summary)
        Text(
            title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // A null or blank label adds no line, so the row falls back to the title and subtitle.
        summary.label?.takeIf { it.isNotBlank() }?.let { label ->
            Text(label, style = MaterialTheme.typography.bodyMedium)
        }
        // Joins the timestamp and formatted size with " · ", then appends " · Password protected"
        // only for protected backups.
        val subtitle = buildString {
            append(cloudBackupRowTimestamp(summary))
            append(" · ")
            append(formatBytes(summary.sizeBytes))
            if (summary.passwordProtected) append(" · Password protected")
        }
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun PhoneCloudBackupListFailedDialog(
    message: String,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // The message is shown verbatim, and both buttons only call back, so the caller decides
    // whether to close or refetch.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onRetry, content = { Text("Try again") })
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("Cancel") })
        },
        title = { Text("Could not list backups") },
        text = { Text(message) },
    )
}
