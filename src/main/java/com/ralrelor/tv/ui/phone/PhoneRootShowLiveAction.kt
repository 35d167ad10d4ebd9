package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.live.LiveViewModel

/** Phone-root action: refresh the live lists and open the Live section. */
internal class PhoneRootShowLiveAction(
    private val liveVm: LiveViewModel,
    private val section: MutableState<PhoneSection>,
    private val screen: MutableState<PhoneScreen>,
) : () -> Unit {
    override fun invoke() {
        liveVm.refreshLists(true)
        // Section is set before screen, so the Section screen opens with Live already selected.
        section.value = PhoneSection.Live
        screen.value = PhoneScreen.Section
    }
}
