/*
 * Disposal hook for a Compose effect that releases the application-wide reference to one shared
 * ExoPlayer when the effect leaves composition.
 */
package com.ralrelor.tv.ui.phone

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.ralrelor.tv.RalreLorApplication

/**
 * Clears [RalreLorApplication.currentPlayer] if it still points at the shared player.
 */
internal class SharedPlayerDisposable(
    private val context: Context,
    private val sharedPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The cast requires the application object to be a RalreLorApplication; otherwise it
        // throws.
        val app = context.applicationContext as RalreLorApplication
        // Identity check leaves the field alone if another player has already replaced it.
        if (app.currentPlayer === sharedPlayer) app.currentPlayer = null
    }
}
