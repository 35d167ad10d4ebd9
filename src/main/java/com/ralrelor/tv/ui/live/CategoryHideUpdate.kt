/*
 * Adds a category to the layout snapshot's hidden list, or returns the snapshot unchanged when
 * that category id is already hidden.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.settings.HiddenCategoryEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot

internal class CategoryHideUpdate(private val category: LiveCategoryEntity) : (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot {
	override fun invoke(s: LiveGroupLayoutSnapshot): LiveGroupLayoutSnapshot {
		// Matching is by id only, so an already hidden category keeps the name stored earlier.
		if (s.hiddenCategories.any { it.categoryId == category.category_id }) return s
		return s.copy(
			hiddenCategories = s.hiddenCategories + HiddenCategoryEntry(
				categoryId = category.category_id,
				categoryName = category.category_name,
			),
		)
	}
}
