package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveCategoryEntity

/** A group menu entry: closes the menu, then hands the group to [callback]. */
internal class GroupMenuAction(
    private val callback: (LiveCategoryEntity) -> Unit,
    private val group: LiveCategoryEntity,
    private val menuFor: MutableState<LiveCategoryEntity?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        callback(group)
    }
}

internal typealias GroupMenuEditIcon = GroupMenuAction
internal typealias GroupMenuHide = GroupMenuAction
internal typealias GroupMenuAddToPlaylist = GroupMenuAction
internal typealias GroupMenuReorderChannels = GroupMenuAction
internal typealias GroupMenuChangeEpgTimezone = GroupMenuAction

/** "Reorder groups": closes the menu, then opens the reorder view. */
internal class GroupMenuReorder(
    private val onRequestReorder: () -> Unit,
    private val menuFor: MutableState<LiveCategoryEntity?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        onRequestReorder()
    }
}
