/*
 * Pairs the current presentation mode with a callback that advances it.
 */
package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.VideoPresentationMode

data class VideoPresentationModeControl(
    val mode: VideoPresentationMode,
    val cycle: () -> Unit
)
