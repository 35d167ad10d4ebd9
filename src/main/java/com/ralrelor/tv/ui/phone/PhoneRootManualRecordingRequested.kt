/*
 * Callback that stores the chosen live stream in the shared manualRecordingFor state, overwriting
 * any earlier one.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class PhoneRootManualRecordingRequested(
    private val manualRecordingFor: MutableState<LiveStreamEntity?>,
) : (LiveStreamEntity) -> Unit {
    override fun invoke(stream: LiveStreamEntity) {
        manualRecordingFor.value = stream
    }
}
