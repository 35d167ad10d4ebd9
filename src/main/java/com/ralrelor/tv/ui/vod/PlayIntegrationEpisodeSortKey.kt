/*
 * Episode sort key: a null episode number maps to Int.MAX_VALUE, so in ascending sorts those items
 * come after numbered ones.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object PlayIntegrationEpisodeSortKey : (MediaCatalogItem) -> Comparable<*> {
    override fun invoke(item: MediaCatalogItem): Comparable<*> = item.episodeNumber ?: Int.MAX_VALUE
}
