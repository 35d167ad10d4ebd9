/*
 * Turns a key function that takes an index and a category into an index-only key lookup over the
 * items.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal class ReorderGroupsItemKey(
    private val key: (Int, LiveCategoryEntity) -> Any,
    private val items: List<LiveCategoryEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
