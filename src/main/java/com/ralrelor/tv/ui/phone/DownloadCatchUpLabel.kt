/*
 * One shared composable lambda that shows the download catch-up text, with its arrow, in a
 * row-scoped slot.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DownloadCatchUpLabel: @Composable RowScope.() -> Unit = { Text("⬇ Download catch-up") }
