/*
 * Settings update that resets the icon of one series category to its default, after resolving
 * storage ids for the playlist.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons

internal class ResetGroupIconSettingsUpdate(
    private val playlistId: String,
    private val categoryId: Long,
    private val name: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // If no storage ids resolve for this playlist, the settings are returned unchanged.
        val storageIds = GroupIcons.storageIds(s, playlistId, "series") ?: return s
        // The two resolved ids are passed in pair order with the category id and name, under the
        // "series" scope.
        val existing =
            GroupIcons.resetToDefault(
                s.groupIcons,
                GroupIcons.Candidate(
                    "series",
                    storageIds.first,
                    storageIds.second,
                    categoryId,
                    name = name,
                ),
            )
        return s.copy(groupIcons = existing)
    }
}
