/*
 * Clears the player's event listener when the Compose effect is disposed; a null player or a
 * thrown error is ignored.
 */
package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import org.videolan.libvlc.MediaPlayer

internal class VlcListenerDisposable(
    val scope: DisposableEffectScope,
    val player: MediaPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player?.setEventListener(null) }
    }
}
