/*
 * Applies a caller-supplied edit to one live group layout inside the app settings, keyed by
 * playlist and library id. It finds the stored layout for the effective ids, or starts a new one,
 * transforms it and writes it back in place of the entries sharing that key.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.liveGroupLayoutKey

internal class MutateLayoutTransform(
    private val playlistId: String,
    private val transform: (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot
) : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings): AppSettings {
        // When the normalizer returns no effective ids, it falls back to the given playlist id and
        // its resolved library id.
        val (groupPlaylistId, libraryId) = SettingsNormalizer.effectiveLayoutIds(settings, playlistId)
            ?: (Pair(playlistId, SettingsNormalizer.resolveLibraryId(settings, playlistId)))
        val key = liveGroupLayoutKey(groupPlaylistId, libraryId)
        val base = settings.liveGroupLayouts.firstOrNull {
            liveGroupLayoutKey(it.playlistId, it.libraryId) == key
        } ?: LiveGroupLayoutSnapshot(groupPlaylistId, libraryId)
        val updated = transform(base)
        return settings.copy(
            liveGroupLayouts = settings.liveGroupLayouts.filterNot {
                liveGroupLayoutKey(it.playlistId, it.libraryId) == key
            } + updated
        )
    }
}
