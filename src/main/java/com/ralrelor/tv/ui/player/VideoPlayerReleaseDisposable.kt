package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the ExoPlayer when the effect is disposed.
 */
internal class VideoPlayerReleaseDisposable(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The player cannot be used after this, so run other cleanup on it first.
        exoPlayer.release()
    }
}
