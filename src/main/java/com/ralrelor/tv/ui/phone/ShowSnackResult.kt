/*
 * Shows the text of a Result in a snackbar, prefixing failures with "Failed: ".
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackResult(snackbar: SnackbarHostState, res: Result<String>) {
    // A failure whose message is null reads "Failed: null".
    val msg = res.exceptionOrNull()?.let { "Failed: ${it.message}" } ?: res.getOrNull()!!
    snackbar.showSnackbar(msg)
}
