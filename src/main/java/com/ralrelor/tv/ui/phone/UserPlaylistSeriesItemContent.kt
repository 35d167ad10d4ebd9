/*
 * Renders one series cell of a user playlist grid by index, as a poster with a long-press menu for
 * removal. Cover and name come from the resolved entity when it is present, and otherwise from the
 * playlist item. The open menu is shared through menuFor, so a cell shows its menu only when its
 * item matches.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel

class UserPlaylistSeriesItemContent(
    private val items: List<UserPlaylistItem>,
    private val resolved: MutableState<Map<String, SeriesItemEntity>>,
    private val onOpen: (SeriesItemEntity) -> Unit,
    private val menuFor: MutableState<UserPlaylistItem?>,
    private val userPlaylistsVm: UserPlaylistsViewModel,
    private val playlist: UserPlaylist,
) {
    /**
     * Throws if i is outside items. Reading resolved.value recomposes the cell when entities
     * arrive, and entity stays null until its key is present.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // Resolved entities are keyed by "libraryId:itemId".
        val entity = resolved.value["${item.libraryId}:${item.itemId}"]
        Box(contentAlignment = Alignment.TopStart) {
            // A blank item name falls back to a label built from the id, so itemId 7 shows "Series
            // 7".
            PosterCard(
                cover = entity?.cover ?: item.icon,
                name = entity?.name ?: item.name.ifBlank { "Series ${item.itemId}" },
                onClick = UserPlaylistSeriesOpenAction(entity, onOpen),
                onLongPress = UserPlaylistSeriesMenuOpen(item, menuFor),
            )
            // Matching on both itemId and libraryId stops items that share an id across libraries
            // from opening each other's menu.
            DropdownMenu(
                expanded = menuFor.value?.itemId == item.itemId && menuFor.value?.libraryId == item.libraryId,
                onDismissRequest = UserPlaylistSeriesMenuClose(menuFor),
            ) {
                DropdownMenuItem(
                    text = { Text("Remove from playlist") },
                    onClick = UserPlaylistSeriesRemoveAction(userPlaylistsVm, playlist, item, menuFor),
                )
            }
        }
    }
}
