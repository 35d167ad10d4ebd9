/*
 * An (Int) -> Unit callback that discards the index it receives.
 */
package com.ralrelor.tv.ui.live

internal object IgnoredIntCallback : (Int) -> Unit {
	override fun invoke(index: Int) = Unit
}
