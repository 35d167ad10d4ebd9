/*
 * Layout transform that drops copied channels matching both the category and stream ids. Entries
 * matching only one id are kept, and if nothing matches the list stays unchanged.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class RemoveCopiedChannelTransform(
    private val categoryId: Long,
    private val streamId: Long
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot {
        return layout.copy(
            copiedChannels = layout.copiedChannels.filterNot {
                it.categoryId == categoryId && it.streamId == streamId
            }
        )
    }
}
