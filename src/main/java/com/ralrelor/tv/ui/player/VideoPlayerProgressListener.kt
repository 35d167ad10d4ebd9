package com.ralrelor.tv.ui.player

import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Bridges ExoPlayer pause events to caller-supplied progress callbacks.
 *
 * The callback is read from state on each event, so the latest lambda is the one invoked.
 */
internal class VideoPlayerProgressListener(
    private val exoPlayer: ExoPlayer,
    private val onProgressState: State<((Long, Long) -> Unit)?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Fires on any stop of playback, including buffering and reaching the end, not only user
        // pauses.
        if (!isPlaying) {
            val position = exoPlayer.currentPosition
            val duration = exoPlayer.duration
            // Skips position 0 and an unknown (negative) duration.
            if (position > 0L && duration > 0L) {
                onProgressState.value?.invoke(position, duration)
            }
        }
    }
}
