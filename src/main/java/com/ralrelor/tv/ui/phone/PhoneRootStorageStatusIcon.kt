/*
 * Chooses a storage icon and tint from a used-space percentage fixed at construction.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Storage status icon: a warning icon from 90% used, tinted amber at 90%
 * and with the error colour from 95%.
 */
internal class PhoneRootStorageStatusIcon(private val usedPercent: Int) {
    @Composable
    operator fun invoke() {
        // The threshold is inclusive, so 89 shows the plain storage icon and 90 shows the warning.
        val icon = if (usedPercent >= 90) Icons.Default.Warning else Icons.Default.Storage
        // Branches run highest first, so 97 takes the error colour before the amber check, 92 gets
        // amber, and 50 keeps the surrounding content colour.
        val tint: Color = when {
            usedPercent >= 95 -> MaterialTheme.colorScheme.error
            usedPercent >= 90 -> Color(0xFFFFA000)
            else -> LocalContentColor.current
        }
        Icon(icon, contentDescription = "Storage status", tint = tint)
    }
}
