/*
 * Returns a live category's name, for use as a display or sort key.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal object CategoryNameSelector : (LiveCategoryEntity) -> String {
	override fun invoke(category: LiveCategoryEntity): String = category.category_name
}
