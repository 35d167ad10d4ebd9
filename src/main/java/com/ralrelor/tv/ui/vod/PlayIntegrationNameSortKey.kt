/*
 * Sort key from the lowercased name, so names that differ only in letter case compare equal.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object PlayIntegrationNameSortKey : (MediaCatalogItem) -> Comparable<*> {
    override fun invoke(item: MediaCatalogItem): Comparable<*> = item.name.lowercase()
}
