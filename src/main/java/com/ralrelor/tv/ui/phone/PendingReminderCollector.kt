package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ReminderEvent
import kotlinx.coroutines.flow.FlowCollector

/** Stores each emitted reminder event as the pending reminder. */
internal class PendingReminderCollector(
    private val pendingReminder: MutableState<ReminderEvent?>,
) : FlowCollector<ReminderEvent> {
    /**
     * Each emission replaces the previous pending reminder, so only the latest is kept.
     */
    override suspend fun emit(value: ReminderEvent) {
        pendingReminder.value = value
    }
}
