/*
 * Key selector mapping a user playlist to its createdAtUtc value, for ordering by creation time.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.UserPlaylist

internal object SortUserPlaylistsByCreatedAt : (UserPlaylist) -> Comparable<*> {
    override fun invoke(p: UserPlaylist): Comparable<*> = p.createdAtUtc
}
