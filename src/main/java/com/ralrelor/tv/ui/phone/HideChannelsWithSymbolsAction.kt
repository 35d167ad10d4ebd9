/*
 * Callable menu action that dismisses first, then asks the view model to hide channels with
 * symbols based on this stream, and reports the returned count in a snackbar.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.LiveViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HideChannelsWithSymbolsAction(
    private val dismiss: () -> Unit, private val liveVm: LiveViewModel,
    private val stream: LiveStreamEntity, private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        liveVm.hideChannelsWithSymbols(stream) { count -> scope.launch {
            // A count of 1 gives "Hid 1 channel with symbols.", a count of 3 gives "Hid 3 channels
            // with symbols.", and zero or less gives the no-match text.
            val s = if (count > 0) "Hid $count channel${if (count==1) "" else "s"} with symbols." else "No matching channels found."
            snackbar.showSnackbar(s)
        }}
    }
}
