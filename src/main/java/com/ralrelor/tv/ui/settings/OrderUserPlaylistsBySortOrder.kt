/*
 * Key selector mapping a user playlist to its sortOrder, visible only within this file.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.UserPlaylist

private object OrderUserPlaylistsBySortOrder : (UserPlaylist) -> Comparable<*> {
    override fun invoke(it: UserPlaylist) = it.sortOrder
}
