/*
 * Returns a category's stored sort_order, for use as an ordering key.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal object CategorySortOrderSelector : (LiveCategoryEntity) -> Int {
	override fun invoke(category: LiveCategoryEntity): Int = category.sort_order
}
