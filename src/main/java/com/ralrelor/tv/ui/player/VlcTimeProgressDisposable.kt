/*
 * On dispose, passes the player's current time and length to the callback held in the State,
 * unless the stream is live or the player or callback is null.
 */
package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

import org.videolan.libvlc.MediaPlayer

internal class VlcTimeProgressDisposable(
    val mediaPlayer: MediaPlayer?,
    val onProgressState: State<*>,
    val isLiveState: State<Boolean>,
    val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        val mp = mediaPlayer
        @Suppress("UNCHECKED_CAST")
        val onProgress = onProgressState.value as ((Long, Long) -> Unit)?
        if (mp == null || onProgress == null || isLiveState.value) return
        val pos = runCatching { mp.time }.getOrDefault(-1L)
        val len = runCatching { mp.length }.getOrDefault(-1L)
        // Both values must be positive, so a failed read (-1) or a time of 0 reports nothing.
        if (pos > 0L && len > 0L) onProgress(pos, len)
    }
}
