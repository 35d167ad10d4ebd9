package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState

/** Snackbar for group EPG time-offset changes. */
internal suspend fun PhoneRootGroupOffsetSnackbar(state: SnackbarHostState, newHrs: Double) {
    // Only reports the change; the group offset is not applied here.
    state.showSnackbar("Group EPG offset set to ${formatPhoneEpgOffset(newHrs)}.")
}
