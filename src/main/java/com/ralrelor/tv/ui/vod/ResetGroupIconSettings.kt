/*
 * Settings transform that resets the group icon of a movie category to its default through
 * GroupIcons.resetToDefault.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons

internal class ResetGroupIconSettings(
    private val playlistId: String,
    private val categoryId: Long,
    private val name: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // When storageIds yields null for this playlist, the settings come back unchanged and
        // nothing is reset.
        val (pId, lId) = GroupIcons.storageIds(s, playlistId, "movie") ?: return s
        val candidate = GroupIcons.Candidate("movie", pId, lId, categoryId, name = name)
        return s.copy(
            groupIcons = GroupIcons.resetToDefault(s.groupIcons, candidate),
        )
    }
}
