package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerViewSurfaceDisposable(
    private val player: ExoPlayer,
    private val keepScreenOnListener: PlayerViewSurfaceKeepScreenOnListener,
) : DisposableEffectResult {
    /** Drops the keep-screen-on listener from the player when the effect is disposed. */
    override fun dispose() {
        // Must be the same listener instance that was added, or it stays registered.
        player.removeListener(keepScreenOnListener)
    }
}
