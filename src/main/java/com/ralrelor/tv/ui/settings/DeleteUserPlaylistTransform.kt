/*
 * Returns the settings without any user playlist whose id equals the given one, so an unknown id
 * changes nothing.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

internal class DeleteUserPlaylistTransform(private val id: String) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings) = current.copy(userPlaylists = current.userPlaylists.filter { it.id != id })
}
