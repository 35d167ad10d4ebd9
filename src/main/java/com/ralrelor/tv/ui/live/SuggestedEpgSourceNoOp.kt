/*
 * A (String) -> Unit callback that ignores the URL passed to it.
 */
package com.ralrelor.tv.ui.live

internal object SuggestedEpgSourceNoOp : (String) -> Unit {
	override fun invoke(url: String) = Unit
}
