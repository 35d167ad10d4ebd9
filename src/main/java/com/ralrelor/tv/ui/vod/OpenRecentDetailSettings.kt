/*
 * Settings transform that returns a copy whose lastPlaylistId is the id of the owning playlist
 * entry; all other settings fields stay as they were.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

internal class OpenRecentDetailSettings(private val owner: XtreamPlaylistEntry) :
    (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) =
        it.copy(
            lastPlaylistId = owner.id,
        )
}
