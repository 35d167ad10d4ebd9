package com.ralrelor.tv.ui.storage

import com.ralrelor.tv.core.storage.StorageCleanupTarget
import com.ralrelor.tv.core.storage.StorageSnapshot

/**
 * snapshot stays null until the first refresh returns; cleaning names the cleanup that is running.
 */
data class StorageUiState(
    val snapshot: StorageSnapshot? = null,
    val loading: Boolean = false,
    val cleaning: StorageCleanupTarget? = null,
    val message: String? = null,
)
