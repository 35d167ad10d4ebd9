/*
 * Menu action that dismisses first and then hands the captured stream to the change-EPG-timezone
 * callback, so the request follows the dismissal.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class UserPlaylistChangeEpgTimezoneAction(
    private val dismiss: () -> Unit,
    private val onRequestChangeEpgTimezone: (LiveStreamEntity) -> Unit,
    private val stream: LiveStreamEntity,
) : () -> Unit {

    override fun invoke() {
        dismiss.invoke()
        onRequestChangeEpgTimezone.invoke(stream)
    }
}
