package com.ralrelor.tv.ui.player

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/**
 * Treats active playback itself as the cue to keep the attached view's screen on.
 */
internal class TextureVideoSurfaceKeepScreenOnListener : Player.Listener {
    var attachedView: PlayerView? = null

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Buffering, pausing and ending all report false, so the screen may then sleep.
        attachedView?.keepScreenOn = isPlaying
    }
}
