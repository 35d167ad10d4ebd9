/*
 * A string callback that ignores its argument and does nothing.
 */
package com.ralrelor.tv.ui.profile

internal object ProfileSwitcherButtonNameCallback : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
