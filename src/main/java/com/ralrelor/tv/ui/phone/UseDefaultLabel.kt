/*
 * One shared composable lambda that shows the text "Use default" inside a row-scoped content slot.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val UseDefaultLabel: @Composable RowScope.() -> Unit = { Text("Use default") }
