/*
 * Callback that clears the shared pending reminder state by setting it to null.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ReminderEvent

internal class PendingReminderDismiss(
    private val pendingReminder: MutableState<ReminderEvent?>,
) : () -> Unit {
    override fun invoke() {
        pendingReminder.value = null
    }
}
