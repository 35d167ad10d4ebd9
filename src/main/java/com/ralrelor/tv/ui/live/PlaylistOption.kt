/*
 * Turns a stored endpoint and one of its accounts into the labels for a playlist picker. A
 * non-Xtream endpoint gets one label, taken from the endpoint or its type. An Xtream account gets
 * a short label and a full label, each with fallbacks.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

/** Selectable playlist, built from an endpoint and one of its accounts. */
data class PlaylistOption(
    val playlistId: String,
    val endpointId: String,
    /** Short title: account label, then username, then endpoint label. */
    val accountLabel: String,
    /** Full label: endpoint and account labels joined when both are set. */
    val displayLabel: String,
) {
    companion object {
        fun from(endpoint: XtreamEndpointEntry, account: XtreamPlaylistEntry): PlaylistOption {
            val type = PlaylistType.fromStorageId(endpoint.type)
            // Non-Xtream types ignore the account label and username, and both labels use the
            // endpoint label, or else the type's display name.
            if (type != PlaylistType.XTREAM) {
                val label = endpoint.label.ifBlank { type.displayLabel }
                return PlaylistOption(
                    playlistId = account.id,
                    endpointId = endpoint.id,
                    accountLabel = label,
                    displayLabel = label,
                )
            }
            // For example, a blank account label, username bob and endpoint Home give bob here and
            // Home as the display label.
            val accountLabel = account.label.ifBlank {
                account.username.ifBlank { endpoint.label.ifBlank { "Account" } }
            }
            // The joined form needs both labels; otherwise one label is used, or Account.
            val displayLabel =
                if (endpoint.label.isNotBlank() && account.label.isNotBlank()) {
                    "${endpoint.label} · ${account.label}"
                } else {
                    endpoint.label.ifBlank { account.label.ifBlank { "Account" } }
                }
            return PlaylistOption(
                playlistId = account.id,
                endpointId = endpoint.id,
                accountLabel = accountLabel,
                displayLabel = displayLabel,
            )
        }
    }
}
