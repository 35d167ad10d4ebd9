/*
 * Settings transform that stores a custom icon for a movie category through GroupIcons.setIcon.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIconEntry
import com.ralrelor.tv.core.settings.GroupIcons

internal class SetGroupIconSettings(
    private val playlistId: String,
    private val categoryId: Long,
    private val icon: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // When GroupIcons.storageIds yields null, the settings are returned untouched and the icon
        // is not stored.
        val (pId, lId) = GroupIcons.storageIds(s, playlistId, "movie") ?: return s
        val entry = GroupIconEntry("movie", pId, lId, categoryId, icon)
        return s.copy(groupIcons = GroupIcons.setIcon(s.groupIcons, entry))
    }
}
