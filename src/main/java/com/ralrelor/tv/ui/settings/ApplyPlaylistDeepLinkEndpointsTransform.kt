package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest
import com.ralrelor.tv.core.settings.XtreamEndpointEntry

/**
 * Only the endpoint with the matching id gets the request's EPG URL.
 */
internal class ApplyPlaylistDeepLinkEndpointsTransform(private val endpointId: String, private val request: SetupPlaylistAddRequest) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { ep ->
            if (ep.id != endpointId) return@map ep
            ep.copy(epgUrl = request.epgUrl)
        }
}
