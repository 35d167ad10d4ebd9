package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState

/** Snackbar for single-channel EPG time-offset changes. */
internal suspend fun PhoneRootChannelOffsetSnackbar(state: SnackbarHostState, newHrs: Double) {
    // Only reports the change; the offset itself is not applied here.
    state.showSnackbar("EPG offset set to ${formatPhoneEpgOffset(newHrs)}.")
}

/** An EPG offset in hours as the snackbars show it, e.g. "+1.5 h", "-2 h", "0 h". */
internal fun formatPhoneEpgOffset(hours: Double): String {
    val text = if (hours % 1.0 == 0.0) hours.toLong().toString() else hours.toString()
    return (if (hours > 0) "+" else "") + text + " h"
}
