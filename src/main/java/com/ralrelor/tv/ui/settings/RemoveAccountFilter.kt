/*
 * A function that drops the playlist with the given account id from each endpoint whose id
 * matches, returning a new list with other endpoints unchanged.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry

internal class RemoveAccountFilter(
    private val endpointId: String,
    private val accountId: String,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
        override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
            eps.map { ep ->
                if (ep.id == endpointId) {
                    ep.copy(playlists = ep.playlists.filterNot { it.id == accountId })
                } else {
                    ep
                }
            }
    }
