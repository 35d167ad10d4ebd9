/*
 * Used as an AppSettings update function, it rebuilds userPlaylists and sets the enabled flag on
 * entries whose id matches, leaving others untouched.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings

/** Enables or disables a user playlist. */
internal class SetUserPlaylistEnabledTransform(
    private val id: String,
    private val enabled: Boolean,
) : (AppSettings) -> AppSettings {
    override fun invoke(current: AppSettings): AppSettings {
        val updated = current.userPlaylists.map {
            // If no entry has this id, the list comes back with the same contents.
            if (it.id == id) it.copy(enabled = enabled) else it
        }
        return current.copy(userPlaylists = updated)
    }
}
