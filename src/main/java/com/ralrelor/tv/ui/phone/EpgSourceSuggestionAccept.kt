/*
 * Callback bound to one EPG source suggestion that asks the live view model to add it. Any message
 * the view model reports back is shown in a snackbar.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.ralrelor.tv.ui.live.EpgSourceSuggestion
import com.ralrelor.tv.ui.live.LiveViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EpgSourceSuggestionAccept(
    private val liveVm: LiveViewModel,
    private val suggestion: EpgSourceSuggestion,
    private val rootScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // showSnackbar is a suspend function, so each reported message is shown in a new coroutine
        // launched on rootScope.
        liveVm.addSuggestedEpgSource(suggestion) { msg ->
            rootScope.launch { snackbar.showSnackbar(msg) }
        }
    }
}
