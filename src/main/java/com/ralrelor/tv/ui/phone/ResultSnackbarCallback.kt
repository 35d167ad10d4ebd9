/*
 * Callback that turns a Result into a snackbar message, shown in a coroutine on the given scope.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResultSnackbarCallback(
    private val rootScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Result<String>) -> Unit {
    override fun invoke(res: Result<String>) {
        rootScope.launch {
            // On failure it shows "Failed: " plus the exception message; on success it shows the
            // value, or empty text if null.
            res.exceptionOrNull()?.let { snackbar.showSnackbar("Failed: ${it.message}") }
                ?: snackbar.showSnackbar(res.getOrNull().orEmpty())
        }
    }
}
