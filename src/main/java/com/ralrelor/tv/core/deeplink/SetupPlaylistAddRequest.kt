/*
 * Describes what a setup deep link asks to add: Xtream portal credentials, an M3U playlist URL, or
 * a Stalker portal with MAC address. Every variant carries a label and an EPG URL that defaults to
 * empty.
 */
package com.ralrelor.tv.core.deeplink

import com.ralrelor.tv.core.settings.PlaylistType

sealed class SetupPlaylistAddRequest {
    abstract val label: String
    abstract val epgUrl: String

    data class Xtream(
        val portalUrl: String,
        val username: String,
        val password: String,
        override val label: String,
        override val epgUrl: String = "",
        val accountLabel: String = ""
    ) : SetupPlaylistAddRequest()

    data class M3u(
        val playlistUrl: String,
        override val label: String,
        override val epgUrl: String = ""
    ) : SetupPlaylistAddRequest()

    data class Stalker(
        val portalUrl: String,
        val macAddress: String,
        override val label: String,
        override val epgUrl: String = ""
    ) : SetupPlaylistAddRequest()

    /**
     * The when is exhaustive over the sealed variants, so adding a variant forces a new branch
     * here.
     */
    val playlistType: PlaylistType
        get() = when (this) {
            is Xtream -> PlaylistType.XTREAM
            is M3u -> PlaylistType.M3U
            is Stalker -> PlaylistType.STALKER
        }
}
