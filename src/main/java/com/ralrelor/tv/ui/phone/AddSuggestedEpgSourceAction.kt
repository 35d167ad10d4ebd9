/*
 * Callable menu action that dismisses first, then asks the view model to add the suggested EPG
 * source and shows any message it reports back in a snackbar.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.ralrelor.tv.ui.live.EpgSourceSuggestion
import com.ralrelor.tv.ui.live.LiveViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddSuggestedEpgSourceAction(
    private val dismiss: () -> Unit, private val liveVm: LiveViewModel,
    private val suggestion: EpgSourceSuggestion, private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        // showSnackbar suspends, so each reported message is shown in a new coroutine launched in
        // the given scope.
        liveVm.addSuggestedEpgSource(suggestion) { msg -> scope.launch { snackbar.showSnackbar(msg) } }
    }
}
