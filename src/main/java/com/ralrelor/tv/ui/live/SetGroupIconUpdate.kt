/*
 * Settings transform that stores a manual icon for one live category, resolving storage ids first
 * and writing the entry through GroupIcons.setIcon.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIconEntry
import com.ralrelor.tv.core.settings.GroupIcons

/** Persists a manual icon [icon] for [categoryId]. */
internal class SetGroupIconUpdate(
    private val playlistId: String,
    private val categoryId: Long,
    private val icon: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // Null storage ids mean the input settings return unchanged and no icon is saved.
        val (libraryId, catId) = GroupIcons.storageIds(s, playlistId, "live") ?: return s
        val updated = GroupIcons.setIcon(
            s.groupIcons,
            GroupIconEntry("live", libraryId, catId, categoryId, icon),
        )
        return s.copy(groupIcons = updated)
    }
}
