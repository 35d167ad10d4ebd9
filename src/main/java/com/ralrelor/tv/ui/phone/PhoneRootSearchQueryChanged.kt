/*
 * Callback that writes each new search text into the shared searchQuery state.
 */
package com.ralrelor.tv.ui.phone

internal class PhoneRootSearchQueryChanged(
    private val searchQuery: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
