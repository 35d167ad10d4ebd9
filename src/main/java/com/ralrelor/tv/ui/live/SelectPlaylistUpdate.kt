/*
 * Settings transform that always records the given playlist id as lastPlaylistId.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings

internal class SelectPlaylistUpdate(private val playlistId: String) : (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) = it.copy(lastPlaylistId = playlistId)
}
