package com.ralrelor.tv.ui.player

import androidx.media3.exoplayer.ExoPlayer

/** [MediaTransport] over an [ExoPlayer]; an unknown duration reads as 0. */
class ExoMediaTransport(private val player: ExoPlayer) : MediaTransport {
    override fun getPositionMs(): Long = player.currentPosition.coerceAtLeast(0L)
    override fun getDurationMs(): Long = player.duration.coerceAtLeast(0L)
    override fun isPlaying(): Boolean = player.isPlaying
    override fun seekTo(ms: Long) = player.seekTo(ms.coerceAtLeast(0L))
    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun getPositionFraction(): Float {
        val duration = getDurationMs()
        return if (duration > 0L) (getPositionMs().toFloat() / duration).coerceIn(0f, 1f) else 0f
    }
    override fun seekToFraction(fraction: Float) {
        val duration = getDurationMs()
        if (duration > 0L) seekTo((fraction.coerceIn(0f, 1f) * duration).toLong())
    }
}
