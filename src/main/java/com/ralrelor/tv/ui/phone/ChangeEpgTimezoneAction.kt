/*
 * Callable menu action that runs dismiss first, then passes its stored stream to the
 * change-EPG-timezone callback.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class ChangeEpgTimezoneAction(
    private val dismiss: () -> Unit,
    private val onRequestChangeEpgTimezone: (LiveStreamEntity) -> Unit,
    private val stream: LiveStreamEntity,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        onRequestChangeEpgTimezone(stream)
    }
}
