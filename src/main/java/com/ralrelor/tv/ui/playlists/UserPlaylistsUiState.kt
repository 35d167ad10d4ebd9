/*
 * Immutable playlists screen state; its defaults describe an idle, empty screen with no active
 * account and no message.
 */
package com.ralrelor.tv.ui.playlists

import com.ralrelor.tv.core.settings.UserPlaylist

data class UserPlaylistsUiState(
    val loading: Boolean = false,
    val playlists: List<UserPlaylist> = emptyList(),
    val summaries: List<UserPlaylistSummary> = emptyList(),
    val effectiveActiveAccountId: String? = null,
    val message: String? = null
)
