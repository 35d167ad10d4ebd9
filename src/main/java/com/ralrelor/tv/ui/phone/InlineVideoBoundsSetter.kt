/*
 * Stores each inline video Rect it is handed in inlineVideoBounds, null included, so the latest
 * call always wins.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class InlineVideoBoundsSetter(
    private val inlineVideoBounds: MutableState<Rect?>,
) : (Rect?) -> Unit {
    override fun invoke(it: Rect?) {
        inlineVideoBounds.value = it
    }
}
