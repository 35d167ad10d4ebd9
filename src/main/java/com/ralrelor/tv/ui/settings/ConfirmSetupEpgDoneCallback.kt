package com.ralrelor.tv.ui.settings

import kotlinx.coroutines.flow.update

private class ConfirmSetupEpgDoneCallback(private val model: SettingsViewModel, private val onDone: (String) -> Unit) : (String) -> Unit {
    override fun invoke(s: String) {
        // The dialog is hidden before onDone runs, so that callback already sees it closed.
        model._state.update {
            it.copy(
                showSetupEpgFlowDialog = false,
            )
        }
        onDone(s)
    }
}
