package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Removes the playback-progress callback bridge when the effect is disposed.
 */
internal class VideoPlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerProgressListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal, the listener would keep reporting progress after the effect is
        // disposed.
        exoPlayer.removeListener(listener)
    }
}
