package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Result snackbar launcher for phone-root operations. */
internal class PhoneRoot33ResultLauncher(
    private val rootScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // Returns at once; a failed Result becomes "Failed:" text and is never rethrown by
        // getOrThrow.
        rootScope.launch { PhoneRoot33ResultSnackbar(snackbar, result) }
    }
}
