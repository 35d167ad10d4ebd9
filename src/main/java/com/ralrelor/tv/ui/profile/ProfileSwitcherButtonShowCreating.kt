/*
 * Turns create mode on, and the close and create actions turn it off.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState

internal class ProfileSwitcherButtonShowCreating(
    private val creatingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        creatingState.value = true
    }
}
