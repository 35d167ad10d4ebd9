package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val settingsRepository: SettingsRepository,
    private val downloads: DownloadRepository? = null,
    private val mediaServers: MediaServerRepository = MediaServerRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(MoviesUiState())

    fun clearSubtitle() {
        // Only the selection is cleared. The query and results stay.
        _state.update { it.copy(subtitles = it.subtitles.copy(selectedUrl = null, selectedLabel = null)) }
    }

    fun openIntegrationLibrary(connectionId: String, libraryId: String, title: String, provider: String) {
        val library = MoviesView.IntegrationLibrary(connectionId, libraryId, title, provider)
        // The old list is cleared and loading is set before reloading, so the previous library's
        // items never show under the new title.
        _state.update { it.copy(view = library, listParent = library, loading = true, items = emptyList()) }
        reloadIntegrationLibrary()
    }

    fun openIntegrationDetail(item: MediaCatalogItem) {
        // A detail view only opens from a library view. Otherwise the call is ignored.
        val library = _state.value.view as? MoviesView.IntegrationLibrary ?: return
        _state.update { it.copy(view = MoviesView.IntegrationDetail(library, item), listParent = library, error = null) }
    }

    fun playIntegration(item: MediaCatalogItem, fromStart: Boolean = false) {
        // Detail views carry their library, and the player falls back to listParent. With no
        // library found, nothing happens and no error is set.
        val library = when (val view = _state.value.view) {
            is MoviesView.IntegrationLibrary -> view
            is MoviesView.IntegrationDetail -> view.library
            else -> _state.value.listParent as? MoviesView.IntegrationLibrary
        } ?: return
        // Captured before launching so the player returns to the view shown when play was
        // requested, even if the view changes while playback is fetched.
        val parent = _state.value.view
        viewModelScope.launch {
            runCatching { mediaServers.playback(library.connectionId, item.remoteId) }
                .onSuccess { playback ->
                    val canonicalId = MediaServerSettings.canonicalId(
                        library.provider, library.connectionId, library.libraryId, item.remoteId,
                    )
                    // Resume from the saved position unless asked to start over.
                    val resumeMs = if (fromStart) {
                        0L
                    } else {
                        // The same canonicalId keys saved progress and the player, so positions
                        // found here match the ones saved under that id. With no saved entry,
                        // playback starts at 0.
                        settingsRepository.load().mediaItemProgress
                            .firstOrNull { it.canonicalId == canonicalId }?.positionMs ?: 0L
                    }
                    val entity = VodStreamEntity(
                        library.connectionId, 0L, item.name, item.posterUrl, null, item.container,
                        playback.initialUrl,
                    )
                    _state.update {
                        it.copy(
                            view = MoviesView.Player(
                                entity, playback.initialUrl, resumeMs, playback.headers, canonicalId,
                                playback.fallbackUrl,
                            ),
                            listParent = parent,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun playIntegrationWithSubtitles(item: MediaCatalogItem, fromStart: Boolean = false) {
        _state.update {
            it.copy(subtitles = it.subtitles.copy(visible = true, query = item.name, results = emptyList(), error = null))
        }
        // The subtitle search starts right away and does not wait for playback to resolve. The
        // panel already shows the item name as its query, with old results cleared.
        playIntegration(item, fromStart)
        searchSubtitles()
    }

    fun downloadIntegration(item: MediaCatalogItem, onResult: (Result<String>) -> Unit) {
        // When the license check fails this returns without calling onResult.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        val dl = downloads ?: run {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        // The library lookup matches playIntegration's, but a missing library is reported through
        // onResult here instead of being ignored.
        val library = when (val view = _state.value.view) {
            is MoviesView.IntegrationLibrary -> view
            is MoviesView.IntegrationDetail -> view.library
            else -> _state.value.listParent as? MoviesView.IntegrationLibrary
        } ?: run {
            onResult(Result.failure(IllegalStateException("Open the movie from its library first.")))
            return
        }
        viewModelScope.launch {
            runCatching { mediaServers.playback(library.connectionId, item.remoteId) }
                .onSuccess { playback ->
                    val directUrl = playback.directUrl
                    // Only a direct file can be saved; a transcoded stream has no direct URL.
                    if (directUrl.isNullOrBlank()) {
                        onResult(
                            Result.failure(
                                IllegalStateException(
                                    "This title is only available as a transcoded stream, so it can't be saved as a file."
                                )
                            )
                        )
                        return@onSuccess
                    }
                    // An enqueue failure is caught on its own so it reaches onResult as a failure.
                    runCatching {
                        dl.enqueueDirect(item.name, directUrl, item.posterUrl, item.container, "movie", "movies")
                    }
                        .onSuccess { onResult(Result.success("Download started: ${item.name}")) }
                        .onFailure { onResult(Result.failure(it)) }
                }
                .onFailure { onResult(Result.failure(it)) }
        }
    }

    private companion object
}
