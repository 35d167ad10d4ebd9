/*
 * Lazy-list item lambda that hands the text "Recently aired" to SectionHeader.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val RecentlyAiredHeader: @Composable LazyItemScope.() -> Unit =
    { SectionHeader("Recently aired") }
