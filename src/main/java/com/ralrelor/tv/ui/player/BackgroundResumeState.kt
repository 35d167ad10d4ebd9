package com.ralrelor.tv.ui.player

/**
 * Saved playback snapshot for background resume.
 */
internal class BackgroundResumeState {
    var positionMs: Long = 0L
    var fraction: Float = 0f

    /**
     * Resets both fields to zero, the values a new instance starts with.
     */
    fun clear() {
        positionMs = 0L
        fraction = 0f
    }
}
