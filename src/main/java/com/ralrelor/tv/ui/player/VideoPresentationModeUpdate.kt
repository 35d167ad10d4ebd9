package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.VideoPresentationMode

/**
 * Stores the mode's storageId, the form VideoPresentationModeCollector reads back; other settings
 * copy unchanged.
 */
internal class VideoPresentationModeUpdate(
    private val mode: VideoPresentationMode,
) : (AppSettings) -> AppSettings {
    /** Applies the selected presentation mode to the full app settings snapshot. */
    override fun invoke(settings: AppSettings): AppSettings = settings.copy(videoPresentationMode = mode.storageId)
}
