/*
 * Holds one stored server configuration (portal, M3U and EPG settings plus its playlists) as a
 * serializable value whose defaults describe a single default server.
 */
package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode stored data that lacks any
 * field, and type falls back to the XTREAM storage id.
 */
@Serializable
data class XtreamEndpointEntry(
    val id: String = "default",
    val label: String = "Default server",
    val portalUrl: String = "",
    val playlists: List<XtreamPlaylistEntry> = listOf(XtreamPlaylistEntry()),
    val epgEnabled: Boolean = true,
    val epgPlaylistId: String? = "default",
    val epgUrl: String = "",
    val epgPriority: Int = 0,
    val type: String = PlaylistType.XTREAM.storageId,
    val m3uUrl: String = "",
    val macAddress: String = ""
)
