/*
 * Callback that asks the live view model to dismiss the EPG source suggestion, passing true.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.ui.live.LiveViewModel

internal class EpgSuggestionDismiss(
    private val liveVm: LiveViewModel,
) : () -> Unit {
    override fun invoke() {
        liveVm.dismissEpgSourceSuggestion(true)
    }
}
