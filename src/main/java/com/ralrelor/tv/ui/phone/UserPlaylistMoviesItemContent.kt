/*
 * Renders one grid cell of a user playlist's movies. It looks up the item's resolved stream entity
 * by a library:item key and derives the poster, name and watch state from it. A Remove menu is
 * driven by the shared menuForDelegate state. Opening needs a resolved entity, while removal goes
 * through UserPlaylistsViewModel.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.settings.VodMovieProgressSnapshot
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel

// Grid cell for one playlist movie: its poster plus a long-press menu for removing it from the playlist.
class UserPlaylistMoviesItemContent(
    private val items: List<*>,
    private val progress: Map<Long, VodMovieProgressSnapshot>,
    private val resolvedDelegate: MutableState<Map<String, VodStreamEntity>>,
    private val onOpen: (VodStreamEntity) -> Unit,
    private val menuForDelegate: MutableState<UserPlaylistItem?>,
    private val userPlaylistsVm: UserPlaylistsViewModel,
    private val playlist: UserPlaylist,
) {
    /**
     * Draws the cell for items[index]; reading resolvedDelegate and menuForDelegate here makes the
     * cell recompose when either state changes.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast throws if the element at index is not a UserPlaylistItem.
        val item = items[index] as UserPlaylistItem
        val map = resolvedDelegate.value
        // Key is libraryId, a colon, then itemId, e.g. library "a" and item 7 give "a:7"; entity
        // is null while the map has no entry for it.
        val entity = map[item.libraryId + ":" + item.itemId]
        // Progress is keyed by the entity's stream_id, so an unresolved item has no snapshot.
        val snap = if (entity != null) progress[entity.stream_id] else null
        Box {
            val streamIcon = entity?.stream_icon ?: item.icon
            // Falls back to the stored item name, or to "Movie " plus itemId when that is blank,
            // e.g. "Movie 7".
            val name = entity?.name ?: if (item.name.isBlank()) "Movie " + item.itemId else item.name
            // False without a snapshot; otherwise VodProgress.isViewed decides from position,
            // duration and the stored viewed flag.
            val viewed = snap != null &&
                VodProgress.isViewed(
                    snap.positionSeconds,
                    snap.durationSeconds,
                    snap.viewed,
                )
            val movieWatchFraction = movieWatchFraction(snap)
            // The open lambda does nothing until entity is resolved; the next lambda makes this
            // item the menu target, which turns show true below.
            PosterCard(
                streamIcon,
                name,
                { if (entity != null) onOpen(entity) },
                { menuForDelegate.value = item },
                viewed,
                movieWatchFraction,
            )
            // Both ids must match, so an item with the same itemId in another library does not
            // open this menu.
            val show = menuForDelegate.value?.itemId == item.itemId &&
                menuForDelegate.value?.libraryId == item.libraryId
            val onDismiss = remember { { menuForDelegate.value = null } }
            DropdownMenu(
                expanded = show,
                onDismissRequest = onDismiss,
            ) {
                // Clears the menu target first, then removes by playlist.id and the item's kind,
                // libraryId, playlistId and itemId.
                DropdownMenuItem(
                    text = { Text("Remove") },
                    onClick = {
                        menuForDelegate.value = null
                        userPlaylistsVm.removeItem(
                            playlist.id,
                            item.kind,
                            item.libraryId,
                            item.playlistId,
                            item.itemId,
                        )
                    },
                )
            }
        }
    }
}
