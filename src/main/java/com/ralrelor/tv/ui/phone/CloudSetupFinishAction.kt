/*
 * Bundles the steps for finishing the cloud setup flow into a plain () -> Unit callback. It passes
 * a closure to setupVm.finishCloud. That closure writes the shared screen and settings-tab state,
 * then refreshes the live lists and returns the movie and series view models to their categories.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.settings.SettingsTab
import com.ralrelor.tv.ui.setup.SetupWizardViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

internal class CloudSetupFinishAction(
    private val setupVm: SetupWizardViewModel,
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val screen: MutableState<PhoneScreen>,
    private val initialSettingsTab: MutableState<SettingsTab?>,
) : () -> Unit {
    override fun invoke() {
        // Finishing the cloud flow: return to the main sections and
        // refresh the content lists.
        setupVm.finishCloud {
            screen.value = PhoneScreen.Section
            initialSettingsTab.value = null
            liveVm.refreshLists(true)
            moviesVm.resetToCategories()
            seriesVm.resetToCategories()
        }
    }
}
