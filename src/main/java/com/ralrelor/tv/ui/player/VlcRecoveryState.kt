/*
 * Holds playback recovery bookkeeping. markStarted marks playback active, clears the restart
 * request and resets the timestamps. onProgress records only a positive time that differs from the
 * last one, stamping lastProgressAtMs with the wall-clock moment it changed.
 */
package com.ralrelor.tv.ui.player

internal class VlcRecoveryState {
    @Volatile var playbackActive = false
    @Volatile var restartRequested = false
    @Volatile var vodErrorRequested = false
    @Volatile var lastProgressAtMs = 0L
    @Volatile var lastKnownTimeMs = -1L
    var lastRestartAtMs = 0L

    fun markStarted() {
        playbackActive = true
        restartRequested = false
        lastProgressAtMs = System.currentTimeMillis()
        lastKnownTimeMs = -1L
        lastRestartAtMs = 0L
    }

    fun onProgress(timeMs: Long) {
        if (timeMs > 0L && timeMs != lastKnownTimeMs) {
            lastKnownTimeMs = timeMs
            lastProgressAtMs = System.currentTimeMillis()
        }
    }
}
