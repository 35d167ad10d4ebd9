/*
 * Suspends until the snackbar is dismissed or its action is taken.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState

internal suspend fun PhoneRootSnackbarMessage(state: SnackbarHostState, msg: String) {
    state.showSnackbar(msg)
}
