/*
 * One shared composable lambda that shows the bell and "Set reminder" text in a row-scoped slot.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SetReminderLabel: @Composable RowScope.() -> Unit = { Text("🔔 Set reminder") }
