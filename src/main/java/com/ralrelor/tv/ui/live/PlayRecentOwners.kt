/*
 * Lazily expands an endpoint into one pair per playlist, each carrying its owning endpoint, in
 * playlist order.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal object PlayRecentOwners : (XtreamEndpointEntry) -> Sequence<Pair<XtreamEndpointEntry, XtreamPlaylistEntry>> {
    override fun invoke(endpoint: XtreamEndpointEntry) =
        endpoint.playlists.asSequence().map { Pair(endpoint, it) }
}
