/*
 * Builds a settings transform that renames each user playlist whose id matches; if no id matches,
 * the playlists stay unchanged.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal fun renameUserPlaylistUpdate(
    id: String,
    cleaned: String,
): (AppSettings) -> AppSettings =
    { current ->
        current.copy(
            userPlaylists = current.userPlaylists.map {
                if (it.id == id) it.copy(name = cleaned) else it
            },
        )
    }
