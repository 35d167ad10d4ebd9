package com.ralrelor.tv.ui.settings

import kotlinx.coroutines.flow.update

internal class ConfirmSetupEpgDoneCallback(private val model: SettingsViewModel, private val onDone: (String) -> Unit) : (String) -> Unit {
    override fun invoke(s: String) {
        // The busy flag is cleared before onDone runs, so that callback already sees it cleared.
        model._state.update {
            it.copy(
                busy = false,
            )
        }
        onDone(s)
    }
}
