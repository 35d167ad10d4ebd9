/*
 * Dismiss callback that clears the shared menu target, leaving no item selected for a menu.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.settings.UserPlaylistItem

internal class UserPlaylistSeriesMenuClose(private val menuForDelegate: MutableState<UserPlaylistItem?>) :
    Function0<Unit> {
        override fun invoke() {
            menuForDelegate.value = null
        }
    }
