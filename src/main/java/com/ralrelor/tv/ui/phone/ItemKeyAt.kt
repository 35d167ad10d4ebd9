/*
 * Turns a per-item key function into a per-index one by looking up the item in items.
 */
package com.ralrelor.tv.ui.phone

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
