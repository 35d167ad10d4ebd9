/*
 * Settings update that copies the settings with lastPlaylistId set to the given playlist's id.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class RecentSeriesSettingsUpdate(private val playlist: XtreamPlaylistEntry) :
    (AppSettings) -> AppSettings {
    /**
     * Only the playlist's id is read.
     */
    override fun invoke(settings: AppSettings): AppSettings =
        settings.copy(lastPlaylistId = playlist.id)
}
