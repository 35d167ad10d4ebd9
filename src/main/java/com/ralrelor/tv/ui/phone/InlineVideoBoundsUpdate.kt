/*
 * Replaces the inlineVideoBounds state with whatever Rect it receives, and passes null through,
 * which clears the stored bounds.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class InlineVideoBoundsUpdate(
    private val inlineVideoBounds: MutableState<Rect?>,
) : (Rect?) -> Unit {
    override fun invoke(it: Rect?) {
        inlineVideoBounds.value = it
    }
}
