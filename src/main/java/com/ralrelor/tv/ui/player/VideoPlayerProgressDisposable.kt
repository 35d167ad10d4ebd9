package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * Reports the last known playback position when the effect is disposed, then stops the player
 * and clears its media items.
 */
internal class VideoPlayerProgressDisposable(
    private val exoPlayer: ExoPlayer,
    private val onProgressState: State<((Long, Long) -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Read before clearMediaItems(), which would lose the item whose progress is reported.
        val position = exoPlayer.currentPosition
        val duration = exoPlayer.duration
        // Duration is negative while unknown (C.TIME_UNSET), and a zero position is never
        // reported.
        if (position > 0L && duration > 0L) {
            onProgressState.value?.invoke(position, duration)
        }
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
    }
}
