/*
 * Moves one user playlist by delta positions within its own scope, as a function from settings to
 * settings. It rebuilds the scope's displayed order, shifts the id, then passes the new id order
 * to reorderInScope; an unknown id or no-op move returns the input.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylists

internal class UserPlaylistMove(
    private val id: String,
    private val delta: Int,
) : (AppSettings) -> AppSettings {
        override fun invoke(current: AppSettings): AppSettings {
            val target = current.userPlaylists.firstOrNull { it.id == id } ?: return current
            // Ids of the playlists in the target's scope, in their displayed order.
            val scopeIds = current.userPlaylists
                .filter { it.scope == target.scope }
                .sortedWith(
                    compareBy<UserPlaylist>(
                        { it.sortOrder },
                        { it.createdAtUtc },
                        { it.name },
                    ),
                )
                .map(UserPlaylist::id)
                .toMutableList()

            val index = scopeIds.indexOf(id)
            if (index < 0) return current

            // Clamped to the scope: index 1 with delta -5 becomes 0, and moving the last item
            // forward stays put.
            val targetIndex = (index + delta).coerceIn(0, scopeIds.lastIndex)
            if (targetIndex == index) return current

            // Removing then inserting shifts the others by one: [a,b,c] with a moved by +1 gives
            // [b,a,c].
            val moved = scopeIds.removeAt(index)
            scopeIds.add(targetIndex, moved)
            return current.copy(
                userPlaylists = UserPlaylists.reorderInScope(
                    current.userPlaylists,
                    target.scope,
                    scopeIds,
                ),
            )
        }
    }
