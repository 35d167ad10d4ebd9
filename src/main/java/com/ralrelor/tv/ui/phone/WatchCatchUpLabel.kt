/*
 * One shared composable lambda that shows the catch-up watch text, with its arrow, in a row-scoped
 * slot.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val WatchCatchUpLabel: @Composable RowScope.() -> Unit = { Text("↺ Watch (catch-up)") }
