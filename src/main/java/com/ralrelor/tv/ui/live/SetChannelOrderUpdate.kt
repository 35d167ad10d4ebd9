/*
 * Sets one category's channel order in a live layout, leaving other categories untouched.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.ChannelOrderEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class SetChannelOrderUpdate(
    private val orderedStreamIds: List<Long>,
    private val categoryId: Long,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot {
        // Removing the old entry first keeps at most one entry per category.
        val without = layout.channelOrders.filter { it.categoryId != categoryId }
        // An empty list just removes the category's order; otherwise repeated stream ids collapse
        // to their first occurrence.
        val merged = if (orderedStreamIds.isEmpty()) without
        else without + ChannelOrderEntry(categoryId, orderedStreamIds.distinct())
        return layout.copy(channelOrders = merged)
    }
}
