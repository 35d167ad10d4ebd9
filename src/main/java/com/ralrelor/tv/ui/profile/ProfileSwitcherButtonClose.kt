/*
 * Closes the picker and leaves create mode by resetting both flags at once, then clears the stored
 * profile choice in the core.
 */
package com.ralrelor.tv.ui.profile

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.RalreLorApplication

internal class ProfileSwitcherButtonClose(
    private val app: RalreLorApplication,
    private val openState: MutableState<Boolean>,
    private val creatingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openState.value = false
        creatingState.value = false
        app.core.clearProfileChoice()
    }
}
