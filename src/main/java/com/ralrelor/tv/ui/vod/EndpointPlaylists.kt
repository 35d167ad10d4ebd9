/*
 * Turns an endpoint into a lazy sequence of endpoint and playlist pairs, one per playlist, in list
 * order.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal object EndpointPlaylists : (XtreamEndpointEntry) -> Sequence<Pair<XtreamEndpointEntry, XtreamPlaylistEntry>> {
    /**
     * An endpoint with no playlists yields an empty sequence, and pairs are built only when
     * iterated.
     */
    override fun invoke(ep: XtreamEndpointEntry): Sequence<Pair<XtreamEndpointEntry, XtreamPlaylistEntry>> =
        ep.playlists.asSequence().map(EndpointPlaylistPair(ep))
}
