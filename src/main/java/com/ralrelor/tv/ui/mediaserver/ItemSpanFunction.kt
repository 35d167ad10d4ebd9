package com.ralrelor.tv.ui.mediaserver

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

/**
 * Maps a grid index to the span of the item at that index.
 */
class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, MediaCatalogItem) -> GridItemSpan,
    private val items: List<MediaCatalogItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid supplies the index, which must be valid for items. Build this with the same list
     * that sets the grid's item count.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
