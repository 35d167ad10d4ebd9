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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val mediaServers: MediaServerRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state

    private data class AutoSyncRecord(
        val credentialsFingerprint: String,
        val lastAttemptUtc: Long,
    )

    /** Switches the player to its fallback URL when it has one that differs from the current URL.
     *  Returns true if the fallback was used. */
    fun useIntegrationFallback(): Boolean {
        val player = _state.value.view as? MoviesView.Player ?: return false
        val fallback = player.fallbackUrl ?: return false
        /**
         * Returning false when the fallback is already playing lets a caller stop retrying instead
         * of switching to the same URL again.
         */
        if (player.playUrl == fallback) return false
        /**
         * The fallback starts from the beginning, because the stored start position belonged to
         * the previous URL.
         */
        _state.update { it.copy(view = player.copy(playUrl = fallback, startPositionMs = 0L)) }
        return true
    }

    fun saveIntegrationProgress(canonicalId: String, positionMs: Long, durationMs: Long) {
        // Blank IDs are ignored, and positions under five seconds are never saved, so a brief
        // start does not overwrite stored progress.
        if (canonicalId.isBlank() || positionMs < 5_000L) return
        viewModelScope.launch {
            val progress = MediaItemProgress(
                canonicalId = canonicalId,
                positionMs = positionMs,
                durationMs = durationMs,
                updatedUtcMs = System.currentTimeMillis(),
            )
            mediaServers.saveProgress(progress)
            // The in-memory map is keyed by canonicalId, so a newer save replaces that item's
            // entry; if saveProgress throws, this update is skipped.
            _state.update {
                it.copy(
                    integrationProgress = it.integrationProgress + (
                        canonicalId to MediaItemProgress(
                            canonicalId = canonicalId,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            updatedUtcMs = System.currentTimeMillis(),
                        )
                    ),
                )
            }
        }
    }

    fun toggleIntegrationFavourite(item: MediaCatalogItem) {
        // When the current view is not a library, the list's parent library is used; with neither,
        // nothing is toggled.
        val parent = _state.value.view as? MoviesView.IntegrationLibrary
            ?: _state.value.listParent as? MoviesView.IntegrationLibrary
            ?: return
        viewModelScope.launch {
            val favourite = MediaFavourite(
                canonicalId = MediaServerSettings.canonicalId(
                    parent.provider,
                    parent.connectionId,
                    parent.libraryId,
                    item.remoteId,
                ),
                name = item.name,
                posterUrl = item.posterUrl,
                contentType = "movie",
                connectionId = parent.connectionId,
                libraryId = parent.libraryId,
                remoteId = item.remoteId,
            )
            mediaServers.toggleFavourite(favourite)
            // A forced reload makes the categories reflect the toggled favourite.
            loadCategories(force = true)
        }
    }

    private fun reloadIntegrationLibrary() {
        val view = _state.value.view as? MoviesView.IntegrationLibrary ?: return
        viewModelScope.launch {
            // The search is read when the request starts, but sorting uses the sort held when the
            // result arrives.
            runCatching { mediaServers.items(view.connectionId, view.libraryId, "movie", _state.value.search) }
                .onSuccess { movies ->
                    _state.update {
                        it.copy(
                            listLoading = false,
                            integrationMovies = MediaServerSettings.sortCatalog(movies, it.sort),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(listLoading = false, listError = error.message) }
                }
        }
    }

    /**
     * Other errors with no message show their class name instead.
     */
    private fun formatSyncError(error: Throwable): String = when (error) {
        is XtreamException -> "Sync failed — ${error.message}"
        else -> "Sync failed — ${error.message ?: error::class.java.simpleName}"
    }

    private companion object
}
