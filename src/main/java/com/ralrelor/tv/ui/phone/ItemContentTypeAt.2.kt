package com.ralrelor.tv.ui.phone

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    /**
     * Maps a grid index to its item's content type; i must be within items.
     */
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
