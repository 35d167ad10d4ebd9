package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/**
 * Receives the host's inline video slot rect and stores it.
 */
internal class PhoneRootInlineVideoBoundsChanged(
    private val inlineVideoBounds: MutableState<Rect?>,
) : (Rect?) -> Unit {
    override fun invoke(rect: Rect?) {
        // Null is stored too, clearing any earlier rect instead of keeping it.
        inlineVideoBounds.value = rect
    }
}
