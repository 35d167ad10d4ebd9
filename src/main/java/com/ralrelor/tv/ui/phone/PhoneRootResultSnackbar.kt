package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState

/** Result-to-snackbar copy: failures are shown with a "Failed:" prefix. */
internal suspend fun PhoneRootResultSnackbar(state: SnackbarHostState, result: Result<String>) {
    // A failure without a message reads "Failed: null"; success shows its value unchanged.
    val msg = if (result.isFailure) "Failed: ${result.exceptionOrNull()?.message}"
    else result.getOrThrow()
    state.showSnackbar(msg)
}
