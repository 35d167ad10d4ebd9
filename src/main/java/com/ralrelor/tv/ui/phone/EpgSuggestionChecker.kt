/*
 * Asks the view model for an EPG source suggestion for one stream and writes the answer into a
 * Compose state, so composables reading that state recompose.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.EpgSourceSuggestion
import com.ralrelor.tv.ui.live.LiveViewModel

internal class EpgSuggestionChecker(
    private val liveVm: LiveViewModel, private val stream: LiveStreamEntity,
    private val epgSuggestion: MutableState<EpgSourceSuggestion?>,
) {
    fun check() {
        // Whatever the callback receives replaces the earlier value, including null.
        liveVm.checkEpgSourceSuggestion(stream) { suggestion -> epgSuggestion.value = suggestion }
    }
}
