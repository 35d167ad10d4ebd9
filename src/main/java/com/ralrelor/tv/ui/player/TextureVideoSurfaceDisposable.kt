package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class TextureVideoSurfaceDisposable(
    private val player: ExoPlayer,
    private val keepScreenOnListener: TextureVideoSurfaceKeepScreenOnListener,
) : DisposableEffectResult {
    /** Drops the keep-screen-on listener from the player when the effect is disposed. */
    override fun dispose() {
        // Must be the same instance registered with the player, or it keeps firing.
        player.removeListener(keepScreenOnListener)
    }
}
