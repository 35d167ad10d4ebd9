package com.ralrelor.tv.ui.player

/** Playback primitives shared by the media transports. */
interface MediaTransport {
    fun getPositionMs(): Long
    fun getDurationMs(): Long
    fun isPlaying(): Boolean
    fun seekTo(ms: Long)
    fun play()
    fun pause()
    /** Current position as a 0..1 fraction of the duration. */
    fun getPositionFraction(): Float
    /**
     * Takes the same 0..1 fraction of the duration that getPositionFraction reports.
     */
    fun seekToFraction(fraction: Float)
}
