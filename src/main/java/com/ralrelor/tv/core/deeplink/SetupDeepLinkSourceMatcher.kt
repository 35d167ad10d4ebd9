/*
 * Finds the saved playlist endpoint or custom EPG source that a setup deep-link request would
 * duplicate. Each request variant is compared only with stored entries of its own playlist type,
 * using normalized, lower-cased keys. The first match in list order is returned, or null when
 * nothing matches.
 */
package com.ralrelor.tv.core.deeplink

import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.xtream.XtreamApi

object SetupDeepLinkSourceMatcher {
    /**
     * A single shared instance, used only to normalize portal bases in portalKey.
     */
    private val xtreamApi = XtreamApi()

    fun findMatchingEndpoint(
        endpoints: List<XtreamEndpointEntry>,
        request: SetupPlaylistAddRequest
    ): XtreamEndpointEntry? {
        // For Xtream, the portal must match and at least one of the endpoint's playlists must have
        // a username equal to the request's after trimming, ignoring case. So one endpoint with
        // several accounts can match by any of them.
        return when (request) {
            is SetupPlaylistAddRequest.Xtream -> endpoints.firstOrNull { endpoint ->
                PlaylistType.fromStorageId(endpoint.type) == PlaylistType.XTREAM &&
                        portalKey(endpoint.portalUrl) == portalKey(request.portalUrl) &&
                        endpoint.playlists.any { it.username.trim().equals(request.username.trim(), ignoreCase = true) }
            }
            is SetupPlaylistAddRequest.M3u -> endpoints.firstOrNull { endpoint ->
                PlaylistType.fromStorageId(endpoint.type) == PlaylistType.M3U &&
                        urlKey(endpoint.m3uUrl) == urlKey(request.playlistUrl)
            }
            is SetupPlaylistAddRequest.Stalker -> endpoints.firstOrNull { endpoint ->
                PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER &&
                        portalKey(endpoint.portalUrl) == portalKey(request.portalUrl) &&
                        macKey(endpoint.macAddress) == macKey(request.macAddress)
            }
        }
    }

    fun findMatchingCustomEpg(
        sources: List<EpgCustomSourceEntry>,
        url: String
    ): EpgCustomSourceEntry? {
        val key = urlKey(url)
        // A URL that normalizes to blank returns null here, so an empty request URL is never
        // paired with a stored source.
        if (key.isBlank()) return null
        return sources.firstOrNull { urlKey(it.url) == key }
    }

    private fun portalKey(raw: String): String {
        return xtreamApi.normalizePortalBase(raw).lowercase()
    }

    private fun urlKey(raw: String): String {
        // Lower-casing the whole normalized URL makes the match ignore case in path and query too,
        // so ".../List.m3u" and ".../list.m3u" count as the same.
        return SetupDeepLinkNormalizer.normalizeHttpUrl(raw).lowercase()
    }

    // Falls back to the trimmed, upper-cased input when the address can't be normalized
    private fun macKey(raw: String): String {
        return SetupDeepLinkNormalizer.normalizeMacAddress(raw) ?: raw.trim().uppercase()
    }
}
