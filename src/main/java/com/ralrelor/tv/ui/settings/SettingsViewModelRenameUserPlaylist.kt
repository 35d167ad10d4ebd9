package com.ralrelor.tv.ui.settings

internal suspend fun SettingsViewModel.runRenameUserPlaylist(name: String, id: String) {
    val cleaned = name.trim()
    // Blank names are ignored: nothing is saved and the state is not reloaded.
    if (cleaned.isBlank()) return
    core.settingsRepository.patch(renameUserPlaylistUpdate(id, cleaned))
    loadFromStore()
}
