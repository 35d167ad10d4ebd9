/*
 * Shows a "Record programme" confirmation dialog with up to three checkbox options. The chosen
 * options are returned to the caller as a RecordingConnectionChoices. The dialog holds each option
 * as remembered Compose state and passes the values and setters down to checkbox composables that
 * keep no state of their own. Each option row is toggled through the row's toggleable modifier, so
 * the Checkbox inside only displays the value. Options that are unavailable are shown disabled or
 * hidden, and they are also forced to false when the result is built.
 */
package com.ralrelor.tv.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Stop current playback / switch playlist checkboxes.
 */
@Composable
fun RecordingConnectionOptionsCheckboxes(
    stopPlayback: Boolean,
    onStopPlaybackChange: (Boolean) -> Unit,
    switchPlaylist: Boolean,
    onSwitchPlaylistChange: (Boolean) -> Unit,
    alternateAvailable: Boolean,
) {
    // Stacks the two option rows at full width, one above the other.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        // The whole row is the click target, so tapping the label also flips the option;
        // toggleable passes the new value to onStopPlaybackChange.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = stopPlayback, onValueChange = onStopPlaybackChange, role = Role.Checkbox)
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange set to null the Checkbox handles no clicks itself, so each tap
            // is handled once, by the row's toggleable.
            Checkbox(
                checked = stopPlayback,
                onCheckedChange = null,
            )
            Text("  Stop current playback", style = MaterialTheme.typography.bodyMedium)
        }
        // When alternateAvailable is false, toggleable is disabled and the lambda also drops the
        // change, so switchPlaylist cannot be altered from this row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = switchPlaylist,
                    onValueChange = { if (alternateAvailable) onSwitchPlaylistChange(it) },
                    role = Role.Checkbox,
                    enabled = alternateAvailable,
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the box ticked only when an alternate exists; for example, switchPlaylist =
            // true with alternateAvailable = false is drawn unticked.
            Checkbox(
                checked = switchPlaylist && alternateAvailable,
                onCheckedChange = null,
                enabled = alternateAvailable,
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(start = 8.dp),
            ) {
                // The label is drawn at 45% alpha when no alternate playlist exists, to match the
                // disabled checkbox.
                Text(
                    "Switch playlist after",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (alternateAvailable) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = .45f),
                )
                // The helper text explains the option when it can be used, and why it is disabled
                // when it cannot.
                Text(
                    if (alternateAvailable) {
                        "Play the same channel (tvg-id) on another playlist so this one isn’t held open."
                    } else {
                        "No other playlist has this channel’s tvg-id."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The three choices live only in this dialog's remembered state. They reach the caller only
 * through onConfirm when Start is pressed, and Cancel or dismissing the dialog reports none of
 * them.
 */
@Composable
fun ProgrammeRecordingConfirmDialog(
    title: String,
    subtitle: String,
    alternateAvailable: Boolean,
    directCloudAvailable: Boolean = false,
    directCloudDefault: Boolean = false,
    onConfirm: (RecordingConnectionChoices) -> Unit,
    onDismiss: () -> Unit,
) {
    // Stop playback and switch playlist start unticked each time the dialog enters composition.
    var stopPlayback by remember { mutableStateOf(false) }
    var switchPlaylist by remember { mutableStateOf(false) }
    // Starts ticked only if both flags are true; for example, directCloudDefault = true with
    // directCloudAvailable = false starts as false.
    var recordDirect by remember { mutableStateOf(directCloudDefault && directCloudAvailable) }

    // Start builds the result with switchPlaylist and recordDirect each ANDed with their
    // availability flag, so a disabled or hidden option is never reported as true.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Record programme") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // The state variables and their setters are passed down, so the checkbox
                // composable reflects and updates the dialog's state.
                RecordingConnectionOptionsCheckboxes(
                    stopPlayback = stopPlayback,
                    onStopPlaybackChange = { stopPlayback = it },
                    switchPlaylist = switchPlaylist,
                    onSwitchPlaylistChange = { switchPlaylist = it },
                    alternateAvailable = alternateAvailable,
                )
                // The cloud option is omitted entirely when unavailable; recordDirect still exists
                // but is masked out when Start builds the result.
                if (directCloudAvailable) {
                    Spacer(Modifier.height(8.dp))
                    RecordDirectToCloudCheckbox(
                        checked = recordDirect,
                        onCheckedChange = { recordDirect = it },
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(
                    RecordingConnectionChoices(
                        stopPlayback = stopPlayback,
                        switchPlaylist = switchPlaylist && alternateAvailable,
                        recordDirectToCloud = directCloudAvailable && recordDirect,
                    ),
                )
            }) { Text("Start") }
        },
    )
}

/**
 * Stateless, so the caller must store checked and update it from onCheckedChange, otherwise the
 * tick never changes.
 */
@Composable
fun RecordDirectToCloudCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Checkbox)
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Display-only, like the other checkboxes; the row's toggleable supplies the click
            // handling.
            Checkbox(checked = checked, onCheckedChange = null)
            Text("  Record straight to the cloud", style = MaterialTheme.typography.bodyMedium)
        }
        // This explanation sits outside the toggleable row, so tapping it does not flip the
        // checkbox.
        Text(
            "Send the live stream to Google Drive or your SMB share as it records. " +
                "No local copy is kept. Untick to record on this device first.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
