/*
 * Callable menu action that runs dismiss first, then passes its stored stream to the
 * manual-recording callback.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class ManualRecordingAction(
    private val dismiss: () -> Unit,
    private val onManualRecording: (LiveStreamEntity) -> Unit,
    private val stream: LiveStreamEntity,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        onManualRecording(stream)
    }
}
