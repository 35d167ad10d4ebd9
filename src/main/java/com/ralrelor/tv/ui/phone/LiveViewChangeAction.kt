/*
 * Switches the live screen's view and drops any search only when the view actually changes.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class LiveViewChangeAction(
    private val liveView: MutableState<LiveView>,
    private val searchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
) : (LiveView) -> Unit {
    override fun invoke(next: LiveView) {
        // Picking the view already shown keeps an open search and its query; only a different view
        // clears both.
        if (next != liveView.value) {
            searchActive.value = false
            searchQuery.value = ""
        }
        liveView.value = next
    }
}
