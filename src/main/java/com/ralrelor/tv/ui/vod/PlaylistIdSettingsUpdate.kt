/*
 * Settings update function that returns a copy with lastPlaylistId replaced by the given id.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings

internal class PlaylistIdSettingsUpdate(private val playlistId: String) :
    (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings): AppSettings =
        it.copy(lastPlaylistId = playlistId)
}
