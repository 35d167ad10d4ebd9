/*
 * Builds a layout transform that unhides one channel by dropping its hidden-channel entries.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class UnhideChannelTransform(
    private val categoryId: Long,
    private val streamId: Long,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot =
        layout.copy(
            hiddenChannels = layout.hiddenChannels.filterNot {
                // Both ids must match, so the same stream hidden under another category stays
                // hidden.
                it.categoryId == categoryId && it.streamId == streamId
            },
        )
}
