/*
 * One shared composable lambda that shows "Play with subtitles…", ellipsis included, inside a
 * row-scoped slot.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PlayWithSubtitlesLabel: @Composable RowScope.() -> Unit = { Text("Play with subtitles…") }
