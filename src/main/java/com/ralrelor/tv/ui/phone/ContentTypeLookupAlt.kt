/*
 * Same index-to-item adapter for content types, where an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.ralrelor.tv.ui.phone

/** Alternate lookup-driven lazy-item content type. */
internal class ContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
