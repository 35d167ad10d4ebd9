package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the app-scoped ExoPlayer when the effect is disposed.
 */
internal class AppExoPlayerReleaseDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The player must not be used after release, so dispose other effects on it first.
        player.release()
    }
}
