/*
 * Sets the M3U URL on the matching endpoint. When XtreamApi can parse the URL as an Xtream M3U
 * link, it also rebuilds the EPG URL from the parsed portal base, username and password.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.xtream.XtreamApi

internal class UpdateEndpointM3uUrlTransform(
    private val endpointId: String,
    private val url: String,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { e ->
            if (e.id != endpointId) return@map e
            val updated = e.copy(m3uUrl = url)
            val parsed = XtreamApi.parseXtreamM3uUrl(url)
            if (parsed != null) {
                updated.copy(
                    epgUrl = EpgRepository.buildXtreamEpgUrl(
                        parsed.portalBase,
                        parsed.username,
                        parsed.password,
                    ),
                )
            } else {
                // For an unparseable URL, the new M3U URL is stored but the endpoint keeps its
                // previous EPG URL.
                updated
            }
        }
}
