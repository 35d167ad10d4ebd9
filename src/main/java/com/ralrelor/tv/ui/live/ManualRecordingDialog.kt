/*
 * Collects a start time, an end time and connection options for a manual recording in an alert
 * dialog, then hands them to a callback. The dialog keeps both times and three option flags in
 * remembered state. Each TimeField row of StepButtons sends a signed millisecond delta back to the
 * dialog, which applies it and recomputes validity and duration on the next recomposition. On
 * confirm, both times become seconds and the option flags are masked against what is available.
 */
package com.ralrelor.tv.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Step sizes in milliseconds. A day is a fixed 24 hours, so the formatted wall-clock hour can
 * shift when a day step crosses a daylight-saving change in the default time zone.
 */
private const val DAY_MS = 86_400_000L
private const val HOUR_MS = 3_600_000L
private const val MIN_MS = 60_000L

/**
 * Dialog for scheduling a manual recording by entering a start time and end time.
 * Each row offers -1d / -1h / -5m / +5m / +1h / +1d adjustments. Times are held
 * as epoch millis; the confirm callback receives them as epoch seconds.
 *
 * The two connection checkboxes let the user stop the current stream while
 * recording and switch to an alternate playlist; [alternateAvailable] tells
 * whether an alternate playlist exists.
 */
@Composable
fun ManualRecordingDialog(
    channelName: String,
    alternateAvailable: Boolean,
    /**
     * Controls whether the "Record directly to cloud" checkbox is offered at all.
     */
    directCloudAvailable: Boolean = false,
    /**
     * Initial value of the "record directly to cloud" checkbox. The checkbox
     * stays toggleable.
     */
    directCloudDefault: Boolean = false,
    onConfirm: (startSeconds: Long, endSeconds: Long, connectionChoices: RecordingConnectionChoices) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the formatter is not rebuilt on every recomposition. It formats in the default
    // locale and time zone.
    val fmt = remember { SimpleDateFormat("EEE d MMM \u00b7 HH:mm", Locale.getDefault()) }
    // Truncates the current time to a whole minute, e.g. 12:34:56.789 becomes 12:34:00.000. Every
    // step is a whole number of minutes, so both times stay on minute boundaries.
    val nowMin = remember { (System.currentTimeMillis() / 60_000L) * 60_000L }
    // Start defaults to now (minute-truncated), and end defaults to one hour later, so the dialog
    // opens in a valid state.
    var startMs by remember { mutableLongStateOf(nowMin) }
    var endMs by remember { mutableLongStateOf(nowMin + HOUR_MS) }
    var stopCurrent by remember { mutableStateOf(false) }
    var switchPlaylist by remember { mutableStateOf(false) }
    // Checked by default only when the option is offered and the caller asks for it.
    var directToCloud by remember { mutableStateOf(directCloudDefault && directCloudAvailable) }

    // Derived from state on each recomposition. It gates the Record button and picks the duration
    // label text and colour.
    val valid = endMs > startMs
    // The clamp only matters when end is before start, and that label is not shown then. Example:
    // 5,400,000 ms gives durH 1 and durM 30.
    val duration = (endMs - startMs).coerceAtLeast(0L)
    val durH = (duration / HOUR_MS)
    val durM = ((duration % HOUR_MS) / MIN_MS)

    // Confirm divides both times by 1000 with truncation. Because the values sit on whole minutes,
    // no fraction is dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(
                        startMs / 1000L, endMs / 1000L,
                        RecordingConnectionChoices(
                            stopCurrent,
                            // Only switch when there is an alternate to switch to.
                            switchPlaylist && alternateAvailable,
                            // Cloud-eligible recordings can be routed direct to cloud.
                            recordDirectToCloud = directCloudAvailable && directToCloud,
                        ),
                    )
                },
                enabled = valid,
            ) { Text("Record") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Manual recording") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    channelName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))

                // Moving start also pushes end out whenever end would no longer be after it.
                // Example: start 10:00, end 10:30, press +1h; start becomes 11:00, end 10:30 is
                // now not after it, so end becomes 12:00. The Start row therefore can never make
                // the times invalid.
                TimeField(
                    "Start",
                    fmt.format(startMs),
                ) { delta ->
                    startMs += delta
                    if (endMs <= startMs) endMs = startMs + HOUR_MS
                }
                Spacer(Modifier.height(12.dp))
                // End moves with no constraint, so its minus steps can put end at or before start.
                // When that happens, the label turns to the error message and Record is disabled.
                TimeField(
                    "End",
                    fmt.format(endMs),
                ) { delta -> endMs += delta }
                Spacer(Modifier.height(8.dp))
                // The message is shown in the error colour when end is not after start.
                val durLabel = if (valid) "Duration: ${durH}h ${durM}m" else "End time must be after the start time."
                Text(
                    durLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (valid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                )

                Spacer(Modifier.height(12.dp))
                // The raw switch flag is stored even when no alternate exists. It is only masked
                // by alternateAvailable when confirming.
                RecordingConnectionOptionsCheckboxes(
                    stopPlayback = stopCurrent,
                    onStopPlaybackChange = { stopCurrent = it },
                    switchPlaylist = switchPlaylist,
                    onSwitchPlaylistChange = { switchPlaylist = it },
                    alternateAvailable = alternateAvailable,
                )

                // Only offer the direct-to-cloud choice when it is available for this channel.
                if (directCloudAvailable) {
                    Spacer(Modifier.height(8.dp))
                    // Shown only when the option is available. Confirm masks the flag against
                    // availability as well.
                    RecordDirectToCloudCheckbox(
                        checked = directToCloud,
                        onCheckedChange = { directToCloud = it },
                    )
                }
            }
        },
    )
}

/**
 * Emits its label, value and button row directly into the caller's Column rather than its own
 * container. Each of the six buttons reports a fixed signed delta through onAdjust, and the caller
 * applies it.
 */
@Composable
private fun TimeField(label: String, valueText: String, onAdjust: (Long) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(valueText, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row width evenly across the six buttons.
        StepButton("-1d", modifier = Modifier.weight(1f), onClick = { onAdjust(-DAY_MS) })
        StepButton("-1h", modifier = Modifier.weight(1f), onClick = { onAdjust(-HOUR_MS) })
        StepButton("-5m", modifier = Modifier.weight(1f), onClick = { onAdjust(-5L * MIN_MS) })
        StepButton("+5m", modifier = Modifier.weight(1f), onClick = { onAdjust(5L * MIN_MS) })
        StepButton("+1h", modifier = Modifier.weight(1f), onClick = { onAdjust(HOUR_MS) })
        StepButton("+1d", modifier = Modifier.weight(1f), onClick = { onAdjust(DAY_MS) })
    }
}

/**
 * Tight horizontal padding, a small label style and a single line keep six buttons readable within
 * one row.
 */
@Composable
private fun StepButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}
