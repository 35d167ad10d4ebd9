/*
 * Replaces a layout's category order, dropping repeated ids but keeping first positions, so [3, 1,
 * 3] becomes [3, 1].
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class SetCategoryOrderUpdate(private val orderedIds: List<Long>) :
    (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot) =
        layout.copy(categoryOrder = orderedIds.distinct())
}
