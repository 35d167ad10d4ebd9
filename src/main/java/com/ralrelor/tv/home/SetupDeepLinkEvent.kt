/*
 * Events the router posts for setup links: a playlist or EPG add request, or a rejection carrying
 * the parser's message.
 */
package com.ralrelor.tv.home

import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest

sealed interface SetupDeepLinkEvent {
    data class Playlist(val request: SetupPlaylistAddRequest) : SetupDeepLinkEvent
    data class Epg(val request: SetupEpgAddRequest) : SetupDeepLinkEvent
    data class Rejected(val message: String) : SetupDeepLinkEvent
}
