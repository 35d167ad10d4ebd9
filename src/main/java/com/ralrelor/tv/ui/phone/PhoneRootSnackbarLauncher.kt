/*
 * Each call launches a coroutine in the root scope that shows the given message. The caller
 * returns without waiting for the snackbar.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Snackbar launcher for phone-root messages. */
internal class PhoneRootSnackbarLauncher(
    private val rootScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        rootScope.launch { PhoneRootSnackbarMessage(snackbar, msg) }
    }
}
