package com.ralrelor.tv.ui.mediaserver

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

import kotlin.Unit

/**
 * Click handler of a poster card: opens [item] through [onOpen].
 */
internal class OpenItemAction(
    private val onOpen: (MediaCatalogItem) -> Unit,
    private val item: MediaCatalogItem,
) : () -> Unit {
    /**
     * The item is fixed at construction, so each card always opens its own item.
     */
    override fun invoke(): Unit = onOpen(item)
}
