/*
 * Applies a caller-supplied edit to one account inside one Xtream endpoint. It then resyncs that
 * endpoint's EPG URL through the view model, but only when the edit changed the username or
 * password.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class UpdateAccountTransform(
    private val endpointId: String,
    private val viewModel: SettingsViewModel,
    private val accountId: String,
    private val transform: (XtreamPlaylistEntry) -> XtreamPlaylistEntry,
) : (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> {
    override fun invoke(eps: List<XtreamEndpointEntry>): List<XtreamEndpointEntry> =
        eps.map { e ->
            if (e.id != endpointId) return@map e
            // Captured before the edit so the credentials can be compared afterwards.
            val oldAcct = e.playlists.find { it.id == accountId }
            val merged = e.copy(
                playlists = e.playlists.map { p -> if (p.id == accountId) transform(p) else p },
            )
            // If accountId is absent, both lookups are null and compare equal, so the endpoint is
            // returned without an EPG resync.
            val newAcct = merged.playlists.find { it.id == accountId }
            // Changed credentials require the EPG URL to be rebuilt.
            if (oldAcct?.username != newAcct?.username ||
                oldAcct?.password != newAcct?.password
            ) {
                // with(viewModel) brings the view model's withSyncedEpgUrl into scope for the
                // merged endpoint.
                with(viewModel) { merged.withSyncedEpgUrl() }
            } else {
                merged
            }
        }
}
