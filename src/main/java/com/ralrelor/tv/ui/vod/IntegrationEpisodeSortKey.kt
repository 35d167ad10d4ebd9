/*
 * Episode number as a sort key; a missing number becomes Int.MAX_VALUE so ascending order puts it
 * at the end.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object IntegrationEpisodeSortKey : (MediaCatalogItem) -> Comparable<*> {
    override fun invoke(item: MediaCatalogItem): Comparable<*> = item.episodeNumber ?: Int.MAX_VALUE
}
