/*
 * One shared composable lambda that shows the text "Play from start" inside a row-scoped slot.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PlayFromStartLabel: @Composable RowScope.() -> Unit = { Text("Play from start") }
