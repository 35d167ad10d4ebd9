package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.TvTextSizeTier

/**
 * Defaults give large text, no clock, and return-to-live-group enabled.
 */
data class DisplaySettingsState(
    val textSizeTier: TvTextSizeTier = TvTextSizeTier.LARGE,
    val showClock: Boolean = false,
    /** After extended playback: return to the current live group. */
    val returnToCurrentLiveGroupAfterExtendedPlayback: Boolean = true
)
