/*
 * Restarts playback after errors whose codes are in a fixed list of live-window, network, HTTP,
 * parsing and decoder failures, at most once every five seconds; it works as a Player.Listener and
 * keeps only the time of its last restart.
 */
package com.ralrelor.tv.ui.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class LivePlaybackAutoRecovery(
    private val player: ExoPlayer,
) : Player.Listener {
    private var lastRecoveryAtMs = 0L

    override fun onPlayerError(error: PlaybackException) {
        val now = System.currentTimeMillis()
        // The throttle is checked first, so errors at 0 ms and 3,000 ms give one restart, while
        // one at 5,000 ms gives another.
        if (now - lastRecoveryAtMs < AUTO_RECOVERY_THROTTLE_MS) return
        if (!error.isRecoverable()) return
        // The time is stored only when a restart really happens, so ignored errors never extend
        // the quiet period.
        lastRecoveryAtMs = now
        player.seekToDefaultPosition()
        // After an error the player sits idle, so prepare() is needed to load the media again from
        // the default position.
        player.prepare()
    }

    private fun PlaybackException.isRecoverable(): Boolean =
        when (errorCode) {
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
                -> true

            else -> false
        }

    private companion object {
        /** Minimum time between two automatic recovery attempts. */
        const val AUTO_RECOVERY_THROTTLE_MS = 5_000L
    }
}
