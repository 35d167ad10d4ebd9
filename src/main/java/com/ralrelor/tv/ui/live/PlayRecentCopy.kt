/*
 * Settings transform that marks the given playlist entry as the last used playlist and leaves all
 * other settings unchanged.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class PlayRecentCopy(
    private val entry: XtreamPlaylistEntry
) : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings): AppSettings =
        settings.copy(lastPlaylistId = entry.id)
}
