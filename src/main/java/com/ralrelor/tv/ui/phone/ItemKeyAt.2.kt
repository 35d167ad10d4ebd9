package com.ralrelor.tv.ui.phone

/**
 * Maps a grid index to the key of the item at that index.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) {
    /**
     * Throws IndexOutOfBoundsException if i is outside items.
     */
    operator fun invoke(i: Int): Any? = key(items[i])
}
