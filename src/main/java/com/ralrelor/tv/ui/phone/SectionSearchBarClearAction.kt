/*
 * Search bar clear action: on an empty query it closes the search, otherwise it resets the query
 * to empty text.
 */
package com.ralrelor.tv.ui.phone

internal class SectionSearchBarClearAction(
    private val query: String,
    private val onClose: () -> Unit,
    private val onQueryChange: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        if (query.isEmpty()) {
            onClose.invoke()
        } else {
            onQueryChange.invoke("")
        }
    }
}
