/*
 * Key selector mapping a user playlist to its sortOrder value for ordering.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.UserPlaylist

internal object SortUserPlaylistsBySortOrder : (UserPlaylist) -> Comparable<*> {
    override fun invoke(p: UserPlaylist): Comparable<*> = p.sortOrder
}
