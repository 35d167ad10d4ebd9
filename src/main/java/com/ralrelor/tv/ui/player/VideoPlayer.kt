package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.VideoPresentationMode

suspend fun setVideoPresentationMode(
    repo: SettingsRepository,
    next: VideoPresentationMode
) {
    // copy keeps every other field of the current settings value unchanged.
    repo.patch { it.copy(videoPresentationMode = next) }
}
