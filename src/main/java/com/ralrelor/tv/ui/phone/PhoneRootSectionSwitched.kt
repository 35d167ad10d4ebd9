package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.settings.SettingsTab

/**
 * Returns to the section screen, clears any pending settings tab and
 * switches to the chosen section.
 */
internal class PhoneRootSectionSwitched(
    private val switchSection: (PhoneSection) -> Unit,
    private val screen: MutableState<PhoneScreen>,
    private val initialSettingsTab: MutableState<SettingsTab?>,
) : (PhoneSection) -> Unit {
    /**
     * Screen and pending tab are reset before switchSection runs, so a stale settings tab never
     * carries into the next settings visit.
     */
    override fun invoke(next: PhoneSection) {
        screen.value = PhoneScreen.Section
        initialSettingsTab.value = null
        switchSection(next)
    }
}
