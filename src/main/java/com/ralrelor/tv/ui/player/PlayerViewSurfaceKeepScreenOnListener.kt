package com.ralrelor.tv.ui.player

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/**
 * Treats active playback itself as the cue to keep the attached view's screen on.
 */
internal class PlayerViewSurfaceKeepScreenOnListener : Player.Listener {
    /**
     * While null, playing changes are dropped and not replayed once a view attaches.
     */
    var attachedView: PlayerView? = null

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        attachedView?.keepScreenOn = isPlaying
    }
}
