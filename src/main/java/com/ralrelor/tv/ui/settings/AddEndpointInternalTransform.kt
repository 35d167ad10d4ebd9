/*
 * Appends one new endpoint of the given type to the end of the list. It takes the caller's id, an
 * empty portal URL and a single playlist entry labelled Default with a random id.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.UUID

internal class AddEndpointInternalTransform(private val type: PlaylistType, private val newId: String) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(current: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> {
        // The number comes from the list size, so with 3 endpoints the name is the type's display
        // label plus 4. After a deletion, a new name can repeat an existing one.
        val nextNum = current.size + 1
        val defaultName = "${type.displayLabel} $nextNum"
        val first = XtreamPlaylistEntry(id = UUID.randomUUID().toString(), label = "Default")
        // Portal URL starts empty and must be filled in before the endpoint can reach a server.
        return current + XtreamEndpointEntry(
            id = newId,
            label = defaultName,
            portalUrl = "",
            playlists = listOf(first),
            type = type.storageId,
        )
    }
}
