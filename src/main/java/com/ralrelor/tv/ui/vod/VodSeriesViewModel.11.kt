package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.xtream.XtreamException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodSeriesViewModel(
    private val mediaServers: MediaServerRepository
) : ViewModel() {
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    // Progress below five seconds is not worth remembering.
    fun saveIntegrationProgress(canonicalId: String, positionMs: Long, durationMs: Long) {
        if (canonicalId.isBlank() || positionMs < 5_000L) return
        viewModelScope.launch {
            mediaServers.saveProgress(
                MediaItemProgress(
                    canonicalId = canonicalId,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    fun toggleIntegrationFavourite(item: MediaCatalogItem) {
        // Does nothing unless an integration library is showing.
        val integration = _state.value.view as? SeriesView.IntegrationLibrary ?: return
        viewModelScope.launch {
            // The canonical id combines provider, connection, library and remote id, so the same
            // remote id in another library is a different favourite.
            mediaServers.toggleFavourite(
                MediaFavourite(
                    canonicalId = MediaServerSettings.canonicalId(
                        provider = integration.provider,
                        connectionId = integration.connectionId,
                        libraryId = integration.libraryId,
                        remoteId = item.remoteId
                    ),
                    title = item.name,
                    posterUrl = item.posterUrl,
                    contentType = "series",
                    connectionId = integration.connectionId,
                    libraryId = integration.libraryId,
                    remoteId = item.remoteId
                )
            )
            // Runs only after toggleFavourite returns, in the same coroutine, so the reload
            // happens after the toggle.
            loadCategories(force = true)
        }
    }

    private fun reloadIntegrationSeries() {
        val integration = _state.value.view as? SeriesView.IntegrationLibrary ?: return
        viewModelScope.launch {
            // The search text is read when the coroutine runs, not when this method is called.
            runCatching {
                mediaServers.items(integration.connectionId, integration.libraryId, "series", _state.value.search)
            }.onSuccess { items ->
                _state.update { it.copy(isLoading = false, series = MediaServerSettings.sortCatalog(items, it.sort)) }
            }.onFailure { error ->
                _state.update { it.copy(isLoading = false, error = error.message) }
            }
        }
    }

    private fun formatSyncError(error: Throwable): String {
        return when (error) {
            is XtreamException -> "Sync failed — ${error.message}"
            else -> "Sync failed — ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private data class AutoSyncRecord(
        val credentialsFingerprint: String,
        val lastAttemptUtc: Long
    )

    private companion object
}
