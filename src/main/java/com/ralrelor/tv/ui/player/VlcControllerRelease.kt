/*
 * Compose dispose handler that stops the player, detaches its views and releases it, then releases
 * the LibVLC instance.
 */
package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcControllerRelease(
    val mediaPlayer: MediaPlayer?,
    val libVlc: LibVLC?,
    val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer?.let { mp ->
            runCatching { mp.stop() }
            runCatching { mp.detachViews() }
            runCatching { mp.release() }
        }
        libVlc?.let { runCatching { it.release() } }
    }
}
