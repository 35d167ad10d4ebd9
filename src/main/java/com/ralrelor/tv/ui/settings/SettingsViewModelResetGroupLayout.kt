package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.liveGroupLayoutKey
import kotlinx.coroutines.flow.update

internal suspend fun SettingsViewModel.runResetGroupLayout(
    playlistId: String,
    libraryId: String,
) {
    val key = liveGroupLayoutKey(playlistId, libraryId)
    core.settingsRepository.patch(resetGroupLayoutUpdate(key))
    // The status is set only after patch returns, so a failed patch shows no message.
    _state.update { st ->
        st.copy(groups = st.groups.copy(statusMessage = "Layout reset."))
    }
    loadFromStore()
}
