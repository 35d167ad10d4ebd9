/*
 * Lazy-list content type lookup that reads the item at the index, so an out-of-range index throws,
 * then returns null for every row.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal class ReorderGroupsContentType(
    private val items: List<LiveCategoryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
