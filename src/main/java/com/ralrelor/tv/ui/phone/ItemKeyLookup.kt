/*
 * Adapts an item-based key function to an index-based one over items.
 */
package com.ralrelor.tv.ui.phone

/** Lookup-driven lazy-item key. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
