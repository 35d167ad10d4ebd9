/*
 * Settings transform that returns a copy with lastPlaylistId set to the given id, leaving every
 * other field as it was.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings

internal class OpenPlaylistCategorySettings(private val playlistId: String) :
    (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) =
        it.copy(lastPlaylistId = playlistId)
}
