/*
 * Outcome of parsing a setup link: a playlist request, an EPG request, or a user-facing error
 * message.
 */
package com.ralrelor.tv.core.deeplink

sealed class SetupDeepLinkParseResult {
    data class Playlist(val request: SetupPlaylistAddRequest) : SetupDeepLinkParseResult()
    data class Epg(val request: SetupEpgAddRequest) : SetupDeepLinkParseResult()
    data class Invalid(val message: String) : SetupDeepLinkParseResult()
}
