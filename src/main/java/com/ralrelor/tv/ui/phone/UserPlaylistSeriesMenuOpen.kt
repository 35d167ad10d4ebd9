/*
 * Callback that sets the shared menu target to this item and replaces any item stored before, so
 * the state holds at most one target.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.settings.UserPlaylistItem

internal class UserPlaylistSeriesMenuOpen(
    private val item: UserPlaylistItem,
    private val menuForDelegate: MutableState<UserPlaylistItem?>,
) : Function0<Unit> {
    override fun invoke() {
        menuForDelegate.value = item
    }
}
