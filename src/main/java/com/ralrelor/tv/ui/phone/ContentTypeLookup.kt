/*
 * Turns an item-based content-type function into an index-based one over the items list.
 */
package com.ralrelor.tv.ui.phone

/** Lookup-driven lazy-item content type. */
internal class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
