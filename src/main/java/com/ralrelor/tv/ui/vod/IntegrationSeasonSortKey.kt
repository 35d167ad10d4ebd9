/*
 * Season number as a sort key; a missing number becomes Int.MAX_VALUE so ascending order puts it
 * at the end.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object IntegrationSeasonSortKey : (MediaCatalogItem) -> Comparable<*> {
    override fun invoke(item: MediaCatalogItem): Comparable<*> = item.seasonNumber ?: Int.MAX_VALUE
}
