/*
 * Draws every dialog of the phone Live section from one shared PhoneLiveState. Each dialog is
 * composed only while its MutableState holds a value, and it closes by setting that state back to
 * null. Other screens open a dialog just by writing that state. Results of recordings and offset
 * changes reach the user as snackbars launched in the root scope. The EPG source suggestion works
 * differently: it comes from the live view model's flow and is cleared through its own accept,
 * dismiss and never-ask actions.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.ui.live.ChangeChannelIdDialog
import com.ralrelor.tv.ui.live.ManualRecordingDialog
import com.ralrelor.tv.ui.live.ProgrammeRecordingConfirmDialog
import com.ralrelor.tv.ui.live.RecordingConnectionChoices
import kotlinx.coroutines.launch

/** The Live section's dialogs, each shown while its state in [s] holds a value. */
@Composable
internal fun PhoneLiveDialogs(s: PhoneLiveState) {
    val liveVm = s.liveVm
    // Remembered without keys, so every scheduleRecording call across recompositions gets the same
    // launcher, built from the first rootScope and snackbar seen.
    val result = remember { PhoneRootResultLauncher(s.rootScope, s.snackbar) }

    // The dialog is bound to the group held in iconFor. Each action closes the dialog before
    // calling the view model.
    s.iconFor.value?.let { group ->
        val close = { s.iconFor.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Icon for ${group.category_name}") },
            text = {
                Column {
                    // The icon choices are laid out five per row; for example, 12 choices give
                    // rows of 5, 5 and 2.
                    GroupIcons.choices("live").chunked(5).forEach { row ->
                        Row {
                            row.forEach { choice ->
                                TextButton(onClick = {
                                    close()
                                    liveVm.setGroupIcon(group.category_id, choice.icon)
                                }) { with(GroupIconChoiceIcon(choice)) { invoke() } }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    liveVm.resetGroupIcon(group.category_id)
                }) { Text("Automatic") }
            },
            dismissButton = { TextButton(onClick = close, content = CancelLabel) },
        )
    }

    s.changeChannelIdFor.value?.let { stream ->
        ChangeChannelIdDialog(stream, liveVm, onDismiss = { s.changeChannelIdFor.value = null })
    }

    s.copyChannelToGroupFor.value?.let { stream -> PhoneLiveCopyToGroupDialog(s, stream) }

    // The LaunchedEffect is keyed on the stream, so the alternate-playlist check runs once per
    // channel rather than on every recomposition.
    s.manualRecordingFor.value?.let { stream ->
        LaunchedEffect(stream) {
            // The flag is reset to false before the lookup. This keeps an earlier channel's answer
            // from offering "switch playlist" while the new check is still running.
            s.recordingAlternateAvailable.value = false
            liveVm.hasAlternatePlaylist(stream, RecordingAlternateCallback(s.recordingAlternateAvailable))
        }
        // On confirm, the state is cleared first so the dialog leaves. The recording is then
        // scheduled, and only after that are the stop and switch choices applied.
        ManualRecordingDialog(
            channelName = stream.name,
            alternateAvailable = s.recordingAlternateAvailable.value,
            onConfirm = { start, end, choices ->
                s.manualRecordingFor.value = null
                liveVm.scheduleRecording(stream, stream.name, stream.epg_channel_id, start, end, choices.recordDirectToCloud, result)
                applyRecordingChoices(s, stream, choices)
            },
            onDismiss = { s.manualRecordingFor.value = null },
        )
    }

    // Same flow as the manual recording, but the title, EPG channel id and times come from the
    // programme request instead of the user's input.
    s.programmeRecordingFor.value?.let { req ->
        LaunchedEffect(req) {
            s.recordingAlternateAvailable.value = false
            liveVm.hasAlternatePlaylist(req.stream, RecordingAlternateCallback(s.recordingAlternateAvailable))
        }
        ProgrammeRecordingConfirmDialog(
            title = req.programmeTitle,
            subtitle = req.stream.name,
            alternateAvailable = s.recordingAlternateAvailable.value,
            onConfirm = { choices ->
                s.programmeRecordingFor.value = null
                liveVm.scheduleRecording(
                    req.stream, req.programmeTitle, req.epgChannelId, req.startUtc, req.endUtc, choices.recordDirectToCloud, result,
                )
                applyRecordingChoices(s, req.stream, choices)
            },
            onDismiss = { s.programmeRecordingFor.value = null },
        )
    }

    // The state holds a pair of the channel and its current offset in hours, which becomes the
    // dialog's starting value.
    s.epgTzChannelFor.value?.let { (stream, hours) ->
        EpgOffsetDialog("EPG timezone: ${stream.name}", hours, onDismiss = { s.epgTzChannelFor.value = null }) { h ->
            liveVm.setChannelEpgOffset(stream, h) { s.rootScope.launch { PhoneRootChannelOffsetSnackbar(s.snackbar, h) } }
        }
    }

    // Same as the channel offset, but set per group. When no playlist is selected, an empty string
    // is passed as the playlist id.
    s.epgTzCategoryFor.value?.let { (cat, hours) ->
        EpgOffsetDialog("EPG timezone: ${cat.category_name}", hours, onDismiss = { s.epgTzCategoryFor.value = null }) { h ->
            liveVm.setCategoryEpgOffset(cat.library_id, s.live.value.selectedPlaylistId ?: "", cat.category_id, h) {
                s.rootScope.launch { PhoneRootGroupOffsetSnackbar(s.snackbar, h) }
            }
        }
    }

    val suggestion by liveVm.epgSourceSuggestion.collectAsState()
    // The suggestion dialog shows whenever the flow holds a value. Tapping outside and "Not now"
    // share the same dismiss action.
    suggestion?.let { sg ->
        AlertDialog(
            onDismissRequest = EpgSuggestionDismiss(liveVm),
            title = { Text("Guide found for ${sg.channelName}") },
            text = { Text("Add the EPG source ${sg.sourceUrl}?") },
            confirmButton = { TextButton(onClick = EpgSourceSuggestionAccept(liveVm, sg, s.rootScope, s.snackbar)) { Text("Add") } },
            dismissButton = {
                Row {
                    TextButton(onClick = EpgSuggestionNeverAsk(liveVm)) { Text("Never ask") }
                    TextButton(onClick = EpgSuggestionDismiss(liveVm)) { Text("Not now") }
                }
            },
        )
    }
}

/** "Stop current playback" and "Switch playlist after" of a recording dialog. */
private fun applyRecordingChoices(s: PhoneLiveState, stream: LiveStreamEntity, choices: RecordingConnectionChoices) {
    // Playback is stopped before any playlist switch. The switch gets play = !stopPlayback, so the
    // alternate playlist starts playing only when the user did not ask to stop.
    if (choices.stopPlayback) s.liveVm.clearPlayUrl()
    if (choices.switchPlaylist) {
        s.liveVm.switchToAlternatePlaylist(stream, play = !choices.stopPlayback, onResult = ResultSnackbarCallback(s.rootScope, s.snackbar))
    }
}

/** Picks an EPG time offset in half hours from [initial]; "Use default" sets it back to none. */
@Composable
private fun EpgOffsetDialog(title: String, initial: Double, onDismiss: () -> Unit, onSave: (Double) -> Unit) {
    // The remember is keyed on title and initial. Opening the dialog for another channel, or with
    // a new stored offset, therefore starts from that value rather than the last edited one.
    val hours = remember(title, initial) { mutableDoubleStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The offset moves in half-hour steps with no bound; for example, three taps of −
                // from 1.0 give −0.5.
                TextButton(onClick = { hours.doubleValue -= 0.5 }) { Text("−") }
                Text(formatPhoneEpgOffset(hours.doubleValue))
                TextButton(onClick = { hours.doubleValue += 0.5 }) { Text("+") }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onSave(hours.doubleValue)
            }) { Text("Save") }
        },
        dismissButton = {
            Row {
                // "Use default" saves 0.0, the same value as stepping to zero by hand and pressing
                // Save.
                TextButton(onClick = {
                    onDismiss()
                    onSave(0.0)
                }, content = UseDefaultLabel)
                TextButton(onClick = onDismiss, content = CancelLabel)
            }
        },
    )
}
