/*
 * Lazily pairs an endpoint with each of its playlists, in list order; an endpoint without
 * playlists yields an empty sequence.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal val RecentPlaylistPairs: (
    XtreamEndpointEntry,
) -> Sequence<Pair<XtreamEndpointEntry, XtreamPlaylistEntry>> = { endpoint ->
    endpoint.playlists
        .asSequence()
        .map { endpoint to it }
}
