/*
 * When the effect is disposed, passes the player's current position fraction to the callback held
 * in the State, unless the stream is live.
 */
package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

import org.videolan.libvlc.MediaPlayer

internal class VlcFractionProgressDisposable(
    val mediaPlayer: MediaPlayer?,
    val onProgressFractionState: State<*>,
    val isLiveState: State<Boolean>,
    val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        val mp = mediaPlayer
        @Suppress("UNCHECKED_CAST")
        val onF = onProgressFractionState.value as ((Float) -> Unit)?
        if (mp == null || onF == null || isLiveState.value) return
        // A failed read becomes -1, so with the check below an error or a position of 0 reports
        // nothing.
        val f = runCatching { mp.position }.getOrDefault(-1f)
        if (f > 0f) onF(f)
    }
}
