/*
 * Removes one channel from a live group layout's hidden list and returns a new snapshot; an entry
 * matches only when both its category id and stream id agree.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class UnhideChannelTransform(
    private val categoryId: Long,
    private val streamId: Long,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot =
        layout.copy(
            hiddenChannels = layout.hiddenChannels.filterNot { it.categoryId == categoryId && it.streamId == streamId },
        )
}
