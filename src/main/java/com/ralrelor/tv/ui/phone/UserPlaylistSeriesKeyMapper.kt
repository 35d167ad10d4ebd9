/*
 * Builds the library:item lookup key, e.g. library "a" and item 7 give "a:7".
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.settings.UserPlaylistItem

internal object UserPlaylistSeriesKeyMapper : Function1<UserPlaylistItem, String> {
    override fun invoke(it: UserPlaylistItem): String =
            it.libraryId + ":" + it.itemId
}
