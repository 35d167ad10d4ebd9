/*
 * Maps a category to its orderIndex position; unlisted ids return Int.MAX_VALUE and sort last.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal class CategoryOrderSelector(
	private val orderIndex: Map<Long, Int>,
) : (LiveCategoryEntity) -> Int {
	override fun invoke(c: LiveCategoryEntity): Int = orderIndex[c.category_id] ?: Int.MAX_VALUE
}
