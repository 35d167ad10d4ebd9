/*
 * Gives each item its remoteId as its string key.
 */
package com.ralrelor.tv.ui.mediaserver

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

internal object RemoteIdKey : (MediaCatalogItem) -> String {
    override fun invoke(item: MediaCatalogItem): String = item.remoteId
}
