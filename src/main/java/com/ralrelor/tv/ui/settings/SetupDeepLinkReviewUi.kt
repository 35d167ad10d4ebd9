/*
 * Compose dialogs for setup deep links: one reports a link that could not be imported, and two
 * near-identical review dialogs let the user add or update a playlist or an EPG source. Each
 * review dialog gets its request, an optional duplicate label, a busy flag and two callbacks from
 * the caller. It turns the request into label/value pairs through SetupDeepLinkDisplay and draws
 * them with SummaryTable. The dialogs never save anything themselves: they report a dismiss, or a
 * confirm with a flag saying whether the user chose to update the matching existing entry.
 */
package com.ralrelor.tv.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest

/** Shown when a setup deep link cannot be imported. */
@Composable
fun SetupDeepLinkInvalidDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    // Both the OK button and a dismiss request call the same onDismiss, so the caller has a single
    // path for closing this dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Invalid setup link") },
        text = { Text(message) },
    )
}

/**
 * Review dialog for an imported playlist request. When it matches an existing server, confirming
 * requires ticking the replace checkbox first.
 */
@Composable
fun SetupPlaylistDeepLinkReviewDialog(
    request: SetupPlaylistAddRequest,
    duplicateExistingLabel: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (updateExisting: Boolean) -> Unit,
) {
    // Only whether the label is null decides duplicate mode; its text is used only inside the
    // warning message.
    val isDuplicate = duplicateExistingLabel != null
    // Keyed on the request and duplicate label, so it starts unticked for each new request.
    var allowUpdate by remember(request, duplicateExistingLabel) { mutableStateOf(false) }
    // Confirm is enabled only when not busy and, for a duplicate, only after the box is ticked.
    // For example, with busy false and a duplicate, it is disabled while unticked and sends
    // onConfirm(true) once ticked. Without a duplicate, it is enabled at once and sends
    // onConfirm(false).
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy && (!isDuplicate || allowUpdate),
                onClick = { onConfirm(isDuplicate && allowUpdate) },
            ) {
                // The button wording follows the mode, so in duplicate mode the user sees an
                // update rather than a new add.
                Text(if (isDuplicate) "Update" else "Add")
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("Dismiss") }
        },
        title = { Text(if (isDuplicate) "Update playlist?" else "Add playlist?") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (isDuplicate) {
                    Text(
                        text = "This link matches the existing server “$duplicateExistingLabel”. " +
                            "Confirm only if you intend to replace its saved credentials.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Ticking only changes the local allowUpdate state; nothing reaches the
                        // caller until Update is pressed.
                        Checkbox(
                            checked = allowUpdate,
                            onCheckedChange = { allowUpdate = it },
                        )
                        Text(
                            text = "Replace existing server",
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                } else {
                    Text(
                        text = "Review the imported playlist details below. Secrets are masked.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The summary appears in both modes, below the warning or the review note.
                SummaryTable(SetupDeepLinkDisplay.playlistSummaryLines(request))
            }
        },
    )
}

/** Same review for an imported EPG source. */
@Composable
fun SetupEpgDeepLinkReviewDialog(
    request: SetupEpgAddRequest,
    duplicateExistingLabel: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (updateExisting: Boolean) -> Unit,
) {
    // Same gating as the playlist dialog: a non-null label switches to duplicate mode, and confirm
    // then waits for the tick.
    val isDuplicate = duplicateExistingLabel != null
    // Starts unticked when the dialog first composes and again whenever the request or
    // duplicate label changes.
    var allowUpdate by remember(request, duplicateExistingLabel) { mutableStateOf(false) }
    // Confirm sends true only in duplicate mode with the box ticked, and false in every other case
    // it can be pressed. Dismiss is disabled while busy, like confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy && (!isDuplicate || allowUpdate),
                onClick = { onConfirm(isDuplicate && allowUpdate) },
            ) {
                Text(if (isDuplicate) "Update" else "Add")
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("Dismiss") }
        },
        title = { Text(if (isDuplicate) "Update EPG source?" else "Add EPG source?") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The duplicate message states the limited effect of confirming here, an update of
                // label and priority, which differs from the playlist dialog's credential
                // replacement.
                if (isDuplicate) {
                    Text(
                        text = "This URL matches the existing source “$duplicateExistingLabel”. " +
                            "Confirm only to update its label and priority.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = allowUpdate,
                            onCheckedChange = { allowUpdate = it },
                        )
                        Text(
                            text = "Replace existing EPG source",
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                } else {
                    Text(
                        text = "Review the imported EPG source below. The URL is partially masked.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The summary pairs come from SetupDeepLinkDisplay.epgSummaryLines, whose output
                // the hint above describes as partly masking the URL.
                SummaryTable(SetupDeepLinkDisplay.epgSummaryLines(request))
            }
        },
    )
}

/**
 * Draws one row per label/value pair, in list order. An empty list gives an empty column.
 */
@Composable
private fun SummaryTable(lines: List<Pair<String, String>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each pair is destructured straight into label and value. The row uses SpaceBetween, so
        // the label sits at the start and the value at the end.
        lines.forEach { (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.outline,
                )
                // weight(1f, fill = false) caps the value at the width left after the label and
                // padding, so a long value wraps instead of pushing the label out. A short value
                // keeps its natural width.
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .weight(1f, fill = false),
                )
            }
        }
    }
}
