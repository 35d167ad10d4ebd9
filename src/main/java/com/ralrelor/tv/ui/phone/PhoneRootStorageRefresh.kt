/*
 * Requests fresh storage stats, then sets the shared flag that opens the storage dialog.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.storage.StorageViewModel

/**
 * Refreshes storage stats, then opens the manage-storage dialog.
 */
internal class PhoneRootStorageRefresh(
    private val storageVm: StorageViewModel,
    private val storageDialogOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The refresh is requested before the dialog flag flips.
        storageVm.refresh()
        writeStorageDialogOpen(storageDialogOpenState, true)
    }
}
