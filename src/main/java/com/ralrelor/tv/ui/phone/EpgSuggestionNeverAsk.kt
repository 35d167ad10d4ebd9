/*
 * Callback that calls setEpgSuggestNeverAsk on the live view model, with no arguments.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.ui.live.LiveViewModel

internal class EpgSuggestionNeverAsk(
    private val liveVm: LiveViewModel,
) : () -> Unit {
    override fun invoke() {
        liveVm.setEpgSuggestNeverAsk()
    }
}
