/*
 * Each call launches a coroutine in the root scope that hands the Result to
 * PhoneRootResultSnackbar. This lets plain callbacks show a suspending snackbar without waiting.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Result snackbar launcher for phone-root operations. */
internal class PhoneRootResultLauncher(
    private val rootScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        rootScope.launch { PhoneRootResultSnackbar(snackbar, result) }
    }
}
