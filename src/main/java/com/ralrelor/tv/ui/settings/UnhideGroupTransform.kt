/*
 * Returns a layout copy with every hidden-category entry for this category id dropped, so that
 * group shows again; entries for other categories stay.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class UnhideGroupTransform(
    private val categoryId: Long,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot =
        layout.copy(hiddenCategories = layout.hiddenCategories.filterNot { it.categoryId == categoryId })
}
