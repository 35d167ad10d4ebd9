/*
 * Callable menu action that runs dismiss first, then passes its stored stream to the
 * change-channel-id callback.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class ChangeChannelIdAction(
    private val dismiss: () -> Unit,
    private val onRequestChangeChannelId: (LiveStreamEntity) -> Unit,
    private val stream: LiveStreamEntity,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        onRequestChangeChannelId(stream)
    }
}
