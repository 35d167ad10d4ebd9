/*
 * Turns a per-item content-type function into a per-index one by looking up the item in items.
 */
package com.ralrelor.tv.ui.phone

class ItemContentTypeAtSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
