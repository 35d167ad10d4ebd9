/*
 * Chooses the search toggle glyph from the shared search-active flag, so it flips whenever that
 * state is written.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows a close icon while search is active, a search icon otherwise.
 */
internal class PhoneRootSearchIcon(
    private val searchActiveState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The flag is read once for the image and once for the label, both in the same
        // composition, so they stay consistent.
        Icon(
            if (readSearchActive(searchActiveState)) Icons.Default.Close else Icons.Default.Search,
            contentDescription = if (readSearchActive(searchActiveState)) "Close search" else "Search",
        )
    }
}
