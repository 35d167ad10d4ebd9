/*
 * Immutable state for group management: account options, selected playlist, active layout block,
 * user playlists and an optional status message.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.UserPlaylist

data class GroupManagementState(
    val accounts: List<AccountOption> = emptyList(),
    val selectedPlaylistId: String? = null,
    val activeBlock: GroupLayoutBlock? = null,
    val userPlaylists: List<UserPlaylist> = emptyList(),
    val status: String? = null,
)
