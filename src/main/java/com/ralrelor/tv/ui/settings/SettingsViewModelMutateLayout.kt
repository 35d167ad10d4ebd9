package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.liveGroupLayoutKey

internal suspend fun SettingsViewModel.mutateLayout(
    playlistId: String,
    libraryId: String,
    transform: (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot,
) {
    val key = liveGroupLayoutKey(playlistId, libraryId)
    core.settingsRepository.patch { current: AppSettings ->
        val existing = current.liveGroupLayouts.firstOrNull {
            liveGroupLayoutKey(it.playlistId, it.libraryId) == key
        } ?: LiveGroupLayoutSnapshot(playlistId = playlistId, libraryId = libraryId)

        // With no stored layout, transform starts from a fresh snapshot for this playlist and
        // library.
        val updated = transform(existing)
        // Every entry with this key is removed, so at most one layout per key remains after the
        // patch.
        val remaining = current.liveGroupLayouts.filter {
            liveGroupLayoutKey(it.playlistId, it.libraryId) != key
        }

        // A layout with nothing hidden or reordered is dropped instead of stored.
        val isDefault = updated.hiddenCategories.isEmpty() &&
            updated.hiddenChannels.isEmpty() &&
            updated.categoryOrder.isEmpty()

        current.copy(liveGroupLayouts = if (isDefault) remaining else remaining + updated)
    }
    loadFromStore()
}
