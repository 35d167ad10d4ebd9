/*
 * Callback that stops casting through stopCasting, using the Context given at construction.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.cast.stopCasting

internal class PhoneRootStopCasting(
    private val ctx: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        stopCasting(ctx)
    }
}
