/*
 * Callback bound to one ReminderEvent that updates three shared Compose states and the live view
 * model together.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ReminderEvent
import com.ralrelor.tv.ui.live.LiveViewModel

/** Opens the reminder's live stream (if any) and clears the pending reminder. */
internal class ReminderOpen(
    private val reminder: ReminderEvent,
    private val liveVm: LiveViewModel,
    private val section: MutableState<PhoneSection>,
    private val localPlay: MutableState<LocalPlayback?>,
    private val pendingReminder: MutableState<ReminderEvent?>,
) : () -> Unit {
    override fun invoke() {
        // With no streamId, no section change or playback happens.
        reminder.streamId?.let { sid ->
            section.value = PhoneSection.Live
            // Local playback is cleared before the view model starts the live stream, so both are
            // not set at once.
            localPlay.value = null
            liveVm.playByStreamId(sid)
        }
        // Runs even when streamId is null, so every reminder is cleared.
        pendingReminder.value = null
    }
}
