/*
 * Lazy-list item lambda that hands the text "Upcoming" to SectionHeader.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val UpcomingHeader: @Composable LazyItemScope.() -> Unit =
    { SectionHeader("Upcoming") }
