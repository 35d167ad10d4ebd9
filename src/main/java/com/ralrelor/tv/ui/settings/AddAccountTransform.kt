/*
 * Adds one account, a playlist entry with a fresh random id, to the endpoint whose id matches, and
 * returns a new list with all other endpoints unchanged.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.UUID

internal class AddAccountTransform(private val endpointId: String) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { ep ->
            if (ep.id != endpointId) return@map ep
            // The label counts from the existing entries, so an endpoint with 2 playlists gets
            // "Account 3". If no id matches, the list comes back unchanged.
            ep.copy(
                playlists = ep.playlists + XtreamPlaylistEntry(
                    id = UUID.randomUUID().toString(),
                    label = "Account ${ep.playlists.size + 1}",
                ),
            )
        }
}
