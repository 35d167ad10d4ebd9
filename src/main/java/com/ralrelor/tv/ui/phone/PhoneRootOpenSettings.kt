/*
 * Callback that switches the shared phone screen state to the Settings screen.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class PhoneRootOpenSettings(
    private val screen: MutableState<PhoneScreen>,
) : () -> Unit {
    override fun invoke() {
        screen.value = PhoneScreen.Settings
    }
}
