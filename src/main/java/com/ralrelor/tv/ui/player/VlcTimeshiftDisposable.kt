/*
 * Calls stopBuffer on the timeshift holder when the Compose effect is disposed.
 */
package com.ralrelor.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class VlcTimeshiftDisposable(
    val timeshift: TimeshiftHolder,
) : DisposableEffectResult {
    override fun dispose() {
        timeshift.stopBuffer()
    }
}
