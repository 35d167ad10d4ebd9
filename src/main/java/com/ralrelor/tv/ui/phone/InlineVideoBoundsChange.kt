/*
 * Writes each reported inline video Rect straight into the shared inlineVideoBounds state, null
 * included, replacing the previous value.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class InlineVideoBoundsChange(
    private val inlineVideoBounds: MutableState<Rect?>,
) : (Rect?) -> Unit {
    override fun invoke(it: Rect?) { inlineVideoBounds.value = it }
}
