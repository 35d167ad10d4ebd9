/*
 * Callback that copies each reported availability flag into a shared Compose boolean state,
 * overwriting the prior value.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class RecordingAlternateCallback(
    private val recordingAlternateAvailable: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        recordingAlternateAvailable.value = available
    }
}
