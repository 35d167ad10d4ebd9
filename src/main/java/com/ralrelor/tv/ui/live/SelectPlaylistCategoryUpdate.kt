/*
 * Writes the view model's selected playlist into settings as lastPlaylistId.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings

internal class SelectPlaylistCategoryUpdate(private val viewModel: LiveViewModel) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        val chosen = viewModel._state.value.selectedPlaylistId
        // A null or unchanged selection returns the input instance untouched.
        return if (chosen != null && chosen != current.lastPlaylistId)
            current.copy(lastPlaylistId = chosen) else current
    }
}
