/*
 * Settings transform that resets one live group's icon through GroupIcons and returns a copied
 * AppSettings holding the result.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons

/** Resets the group icon for [categoryId]/[tvg]/[name] to its default. */
internal class LiveViewModelResetGroupIconUpdate(
    private val playlistId: String,
    private val categoryId: Long,
    private val tvg: List<String>,
    private val name: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(s: AppSettings): AppSettings {
        // When storageIds yields null for this playlist, the same settings object comes back and
        // nothing is reset.
        val (libraryId, catId) = GroupIcons.storageIds(s, playlistId, "live") ?: return s
        val updated = GroupIcons.resetToDefault(
            s.groupIcons,
            GroupIcons.Candidate("live", libraryId, catId, categoryId, tvg, name),
        )
        return s.copy(groupIcons = updated)
    }
}
