/*
 * Shows storage usage and cleanup to the UI through one StateFlow. Refresh measures a snapshot;
 * cleanup runs one target, posts a result message, then measures again. Both run in
 * viewModelScope.
 */
package com.ralrelor.tv.ui.storage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.storage.StorageCleanupTarget
import com.ralrelor.tv.core.storage.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StorageViewModel(private val storage: StorageManager) : ViewModel() {
    private val _state = MutableStateFlow(StorageUiState())
    val state: StateFlow<StorageUiState> = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // A failed measurement keeps the previous snapshot.
            val snapshot = runCatching { storage.snapshot() }.getOrNull()
            // Loading is cleared whether or not the measurement succeeded.
            _state.update { it.copy(loading = false, snapshot = snapshot ?: it.snapshot) }
        }
    }

    fun cleanup(target: StorageCleanupTarget) {
        viewModelScope.launch {
            // Clearing message drops the last result while the new target runs.
            _state.update { it.copy(cleaning = target, message = null) }
            val message = runCatching { storage.cleanup(target) }.fold(
                onSuccess = { "Freed ${formatBytes(it.reclaimedBytes)} (${it.deletedItems} item(s))." },
                onFailure = { "Cleanup failed: ${it.message ?: it.javaClass.simpleName}" },
            )
            _state.update { it.copy(cleaning = null, message = message) }
            // Measures again so the freed space shows. This launches its own coroutine after
            // message is already set.
            refresh()
        }
    }
}
