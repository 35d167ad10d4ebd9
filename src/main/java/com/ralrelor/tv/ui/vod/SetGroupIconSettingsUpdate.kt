/*
 * Settings update that stores a chosen icon for one series category in groupIcons, keyed by the
 * storage ids resolved for the playlist.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIconEntry
import com.ralrelor.tv.core.settings.GroupIcons

internal class SetGroupIconSettingsUpdate(
    private val playlistId: String,
    private val categoryId: Long,
    private val icon: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // If no storage ids resolve for this playlist, the settings are returned unchanged and no
        // icon is saved.
        val storageIds = GroupIcons.storageIds(s, playlistId, "series") ?: return s
        // The first resolved id becomes the entry's playlistId and the second its libraryId;
        // GroupIcons.setIcon decides how the entry merges into the existing map.
        val existing =
            GroupIcons.setIcon(
                s.groupIcons,
                GroupIconEntry(
                    scope = "series",
                    playlistId = storageIds.first,
                    libraryId = storageIds.second,
                    categoryId = categoryId,
                    icon = icon,
                ),
            )
        return s.copy(groupIcons = existing)
    }
}
