/*
 * Closes search and empties its query together, the same pair of writes LiveViewChangeAction makes
 * on a view change.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class SearchResetAction(
    private val searchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchActive.value = false
        searchQuery.value = ""
    }
}
