package com.ralrelor.tv.ui.mediaserver

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

/** Maps a grid index to the content type of the item at that index. */
class ItemContentTypeFunction(
    private val contentType: (MediaCatalogItem) -> Any?,
    private val items: List<MediaCatalogItem>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, the list the grid counts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
