/*
 * Lazily exposes an endpoint's playlists as a sequence in list order, without pairing them to the
 * endpoint.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal object PlayRecentPlaylists : (XtreamEndpointEntry) -> Sequence<XtreamPlaylistEntry> {
    override fun invoke(endpoint: XtreamEndpointEntry) = endpoint.playlists.asSequence()
}
