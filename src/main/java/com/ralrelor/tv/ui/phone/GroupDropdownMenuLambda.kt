/*
 * Builds the entries of a dropdown menu for one channel group. Each entry hands the group and the
 * shared menuFor state to a GroupMenu click object built around one of the constructor's
 * callbacks. The group and callbacks are fixed when the instance is created, and invoke is then
 * called inside a column-scoped menu body to emit the items. The items always appear in the same
 * order: Edit icon first when shown, Reorder groups last.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal class GroupDropdownMenuLambda(
    private val group: LiveCategoryEntity,
    private val onRequestReorder: () -> Unit,
    private val onEditIcon: (LiveCategoryEntity) -> Unit,
    private val menuFor: MutableState<LiveCategoryEntity?>,
    private val onHide: (LiveCategoryEntity) -> Unit,
    private val onAddGroupToPlaylist: (LiveCategoryEntity) -> Unit,
    private val onRequestReorderChannels: (LiveCategoryEntity) -> Unit,
    private val onRequestChangeEpgTimezone: (LiveCategoryEntity) -> Unit,
) {
    /**
     * Emits five or six items. Only the reorder-groups handler is remembered, keyed on
     * onRequestReorder, so every other click object is rebuilt on each recomposition.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Icon editing is offered only for non-negative category ids.
        if (group.category_id >= 0L) {
            DropdownMenuItem(
                text = { Text("Edit icon") },
                onClick = GroupMenuEditIcon(onEditIcon, group, menuFor),
            )
        }
        DropdownMenuItem(
            text = { Text("Hide group") },
            onClick = GroupMenuHide(onHide, group, menuFor),
        )
        DropdownMenuItem(
            text = { Text("Add to playlist") },
            onClick = GroupMenuAddToPlaylist(onAddGroupToPlaylist, group, menuFor),
        )
        DropdownMenuItem(
            text = { Text("Reorder channels") },
            onClick = GroupMenuReorderChannels(onRequestReorderChannels, group, menuFor),
        )
        DropdownMenuItem(
            text = { Text("EPG timezone") },
            onClick = GroupMenuChangeEpgTimezone(onRequestChangeEpgTimezone, group, menuFor),
        )
        DropdownMenuItem(
            text = { Text("Reorder groups") },
            onClick = remember(onRequestReorder) {
                GroupMenuReorder(onRequestReorder, menuFor)
            },
        )
    }
}
