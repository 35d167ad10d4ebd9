/*
 * A settings transform that only changes which playlist is recorded as last selected.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.settings.AppSettings

private data class SelectPlaylistTransform(val playlistId: String) : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings) = settings.copy(lastPlaylistId = playlistId)
}
