/*
 * Callback that closes the storage dialog by setting its shared open flag to false.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class StorageDialogDismiss(
    private val storageDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        storageDialogOpen.value = false
    }
}
