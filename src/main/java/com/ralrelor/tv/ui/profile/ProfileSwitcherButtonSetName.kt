/*
 * Copies each string it receives into the name state, replacing the previous value.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState

internal class ProfileSwitcherButtonSetName(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
