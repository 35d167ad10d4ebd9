package com.ralrelor.tv.cast

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Icon content of the stop-casting button. */
internal val stopCastIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Stop casting")
}
