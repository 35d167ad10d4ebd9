/*
 * Season sort key: a null season number maps to Int.MAX_VALUE, so in ascending sorts those items
 * come after numbered ones.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object PlayIntegrationSeasonSortKey : (MediaCatalogItem) -> Comparable<*> {
    override fun invoke(item: MediaCatalogItem): Comparable<*> = item.seasonNumber ?: Int.MAX_VALUE
}
