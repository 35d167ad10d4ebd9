/*
 * Builds a layout transform that drops every hidden-category entry with the given id, so that
 * category shows again.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class UnhideCategoryTransform(
    private val categoryId: Long,
) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
    override fun invoke(layout: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot =
        layout.copy(
            hiddenCategories = layout.hiddenCategories.filterNot { it.categoryId == categoryId },
        )
}
