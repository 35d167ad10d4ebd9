package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState

/** Snackbar for single-channel EPG time-offset changes. */
private suspend fun PhoneRoot34OffsetSnackbar(state: SnackbarHostState, newHrs: Double) {
    // Only reports the change; the offset itself is not applied here.
    state.showSnackbar("EPG offset set to ${formatPhoneEpgOffset(newHrs)}.")
}
