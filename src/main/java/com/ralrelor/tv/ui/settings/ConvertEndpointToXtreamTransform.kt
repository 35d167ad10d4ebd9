/*
 * Rewrites the endpoint with the matching id as an Xtream endpoint from parsed M3U credentials.
 * The portal base replaces the portal URL, the M3U URL is cleared and the type becomes Xtream.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials
import java.util.UUID

internal class ConvertEndpointToXtreamTransform(
    private val endpointId: String,
    private val model: SettingsViewModel,
    private val creds: XtreamM3uCredentials,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> = eps.map { ep ->
        if (ep.id != endpointId) return@map ep
        // withSyncedEpgUrl is resolved in the view model's scope, which is why the copy runs
        // inside with(model).
        with(model) {
            ep.copy(
                portalUrl = creds.portalBase,
                playlists = listOf(
                    (ep.playlists.firstOrNull() ?: XtreamPlaylistEntry(id = UUID.randomUUID().toString(), label = "Default"))
                        .copy(username = creds.username, password = creds.password),
                ),
                type = PlaylistType.XTREAM.storageId,
                m3uUrl = "",
            ).withSyncedEpgUrl()
        }
    }
}
