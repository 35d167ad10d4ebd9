/*
 * Writes a server label, portal URL and credentials into settings and points lastPlaylistId at the
 * playlist it wrote. It always targets the first endpoint and that endpoint's first playlist. When
 * there are no endpoints, it builds a fresh endpoint holding one enabled playlist labelled
 * Default.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.UUID

/** Settings step for [RalreLorCore.updateServer]: writes the server and credentials into the first endpoint and playlist. */
private class ServerSettingsUpdate(
    private val label: String,
    private val portalUrl: String,
    private val username: String,
    private val password: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        val list = current.endpoints.toMutableList()
        // With no endpoints, both ids are fresh random UUIDs, and the new playlist id becomes
        // lastPlaylistId.
        if (list.isEmpty()) {
            val newAccountId = UUID.randomUUID().toString()
            val newEpId = UUID.randomUUID().toString()
            val ep =
                XtreamEndpointEntry(
                    id = newEpId,
                    label = label,
                    portalUrl = portalUrl,
                    playlists =
                        listOf(
                            XtreamPlaylistEntry(
                                id = newAccountId,
                                label = "Default",
                                username = username,
                                password = password,
                                enabled = true,
                            ),
                        ),
                )
            list.add(ep)
            return current.copy(endpoints = list, lastPlaylistId = newAccountId)
        }
        val endpoint = list[0]
        // An endpoint with no playlists gets a placeholder entry with a new UUID.
        val prev = endpoint.playlists.firstOrNull() ?: XtreamPlaylistEntry(id = UUID.randomUUID().toString())
        val playlists = endpoint.playlists.toMutableList()
        // Adding the placeholder first keeps playlists[0] valid for the overwrite below.
        if (playlists.isEmpty()) playlists.add(prev)
        // Only username, password and enabled change, so the existing playlist keeps its id and
        // other fields.
        playlists[0] = prev.copy(username = username, password = password, enabled = true)
        list[0] = endpoint.copy(label = label, portalUrl = portalUrl, playlists = playlists)
        return current.copy(endpoints = list, lastPlaylistId = playlists[0].id)
    }
}
