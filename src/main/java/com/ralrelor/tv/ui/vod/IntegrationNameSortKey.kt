/*
 * Name sort key that lowercases the name, so "Show" and "show" compare equal.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object IntegrationNameSortKey : (MediaCatalogItem) -> Comparable<*> {
    override fun invoke(item: MediaCatalogItem): Comparable<*> = item.name.lowercase()
}
