/*
 * Callable menu action that runs dismiss first, then passes its stored stream to the copy-to-group
 * callback.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class CopyChannelToGroupAction(
    private val dismiss: () -> Unit,
    private val onRequestCopyChannelToGroup: (LiveStreamEntity) -> Unit,
    private val stream: LiveStreamEntity,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        onRequestCopyChannelToGroup(stream)
    }
}
