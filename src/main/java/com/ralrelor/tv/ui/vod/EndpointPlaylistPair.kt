/*
 * Pairs one fixed endpoint with each playlist passed in, so it can be handed to map as a function.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class EndpointPlaylistPair(private val endpoint: XtreamEndpointEntry) :
    (XtreamPlaylistEntry) -> Pair<XtreamEndpointEntry, XtreamPlaylistEntry> {
    /**
     * Every pair shares the same endpoint reference.
     */
    override fun invoke(playlist: XtreamPlaylistEntry): Pair<XtreamEndpointEntry, XtreamPlaylistEntry> =
        endpoint to playlist
}
