package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralrelor.tv.ui.settings.SettingsTab
import com.ralrelor.tv.ui.setup.SetupWizardState
import com.ralrelor.tv.ui.setup.SetupWizardViewModel

internal class SetupCloseAction(
    private val setupVm: SetupWizardViewModel,
    private val setup: State<SetupWizardState>,
    private val screen: MutableState<PhoneScreen>,
    private val initialSettingsTab: MutableState<SettingsTab?>,
) : () -> Unit {
    /**
     * cancelCloud runs only when cloudSetupOpen is true. The screen reset below always happens.
     */
    override fun invoke() {
        // Close the wizard: cancel a pending cloud flow first, then drop
        // back to the section grid.
        if (setup.value.cloudSetupOpen) setupVm.cancelCloud()
        screen.value = PhoneScreen.Section
        // initialSettingsTab is cleared on every close, as CloudSetupFinishAction also does.
        initialSettingsTab.value = null
    }
}
