/*
 * Key selector mapping a user playlist to its name for ordering.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.UserPlaylist

internal object SortUserPlaylistsByName : (UserPlaylist) -> Comparable<*> {
    override fun invoke(p: UserPlaylist): Comparable<*> = p.name
}
