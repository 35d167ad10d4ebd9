/*
 * Rewrites a list of endpoint entries so that each entry whose id matches endpointId gets the new
 * type, stored by its storageId. All other entries pass through unchanged. Playlists are cut down
 * to one for M3U and Stalker and kept as they are for other types.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.UUID

internal class UpdateEndpointTypeLambda(
    private val endpointId: String,
    private val type: PlaylistType,
) : Function1<List<XtreamEndpointEntry>, List<XtreamEndpointEntry>> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> {
        val updated: List<XtreamEndpointEntry> =
            eps.map { e ->
                if (e.id !=
                    endpointId
                ) {
                    e
                } else {
                    // M3U and Stalker endpoints keep a single playlist
                    val playlists =
                        if (type == PlaylistType.M3U || type == PlaylistType.STALKER) {
                            // Keeps only the first playlist; an endpoint with no
                            // playlists gets a new "Default" entry with a random id.
                            listOf(
                                e.playlists.firstOrNull() ?: XtreamPlaylistEntry(
                                    UUID.randomUUID().toString(),
                                    label = "Default",
                                ),
                            )
                        } else {
                            // Other types keep the existing playlists as they are, so switching
                            // back from M3U does not bring back playlists dropped earlier.
                            e.playlists
                        }
                    e.copy(
                        playlists = playlists,
                        type = type.storageId,
                    )
                }
            }
        return updated
    }
}
