/*
 * Turns a grid index into a key by applying key to the item at that index.
 */
package com.ralrelor.tv.ui.mediaserver

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

class ItemKeyFunction(
    private val key: (MediaCatalogItem) -> Any,
    private val items: List<MediaCatalogItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
