package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val downloads: DownloadRepository?,
) : ViewModel() {

    private val _state = MutableStateFlow(MoviesUiState())

    private companion object

    // Looks up the library id from saved progress first, then the loaded movies, then the repository.
    private suspend fun libraryIdForMovie(playlistId: String?, streamId: Long): String? {
        val settings = settingsRepository.load()
        // A null playlistId falls back to the last used playlist, or to an empty string if none is
        // set.
        val pid = playlistId ?: settings.lastPlaylistId.orEmpty()
        settings.vodMovieProgress
            .firstOrNull { it.playlistId == pid && it.streamId == streamId }
            ?.libraryId
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // Only movies already in memory are checked here; the repository lookup below is the last
        // resort.
        _state.value.movies.firstOrNull { it.stream_id == streamId }?.library_id?.let { return it }
        vod.movieInPlaylist(pid, streamId)?.library_id?.let { return it }
        return null
    }

    private fun progressMapFor(settings: AppSettings) =
        settings.vodMovieProgress
            .filter { it.playlistId == (settings.lastPlaylistId ?: "") }
            .associateBy { it.streamId }

    private fun recordRecentlyPlayed(movie: VodStreamEntity) {
        viewModelScope.launch {
            settingsRepository.patch { it.recentlyPlayedPatch(movie) }
            // Categories are reloaded only after the patch is saved, so they read the updated
            // settings.
            loadCategories()
        }
    }

    fun playWithSubtitles(movie: VodStreamEntity, startPositionMs: Long = 0) {
        play(movie, startPositionMs)
        _state.update {
            it.copy(
                subtitles = it.subtitles.copy(
                    visible = true,
                    movieTitle = movie.name,
                    results = emptyList(),
                    error = null,
                ),
            )
        }
        searchSubtitles()
    }

    fun download(movie: VodStreamEntity, onResult: (Result<String>) -> Unit) {
        // When the permission check fails, onResult is never called.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        val repo = downloads
        // Builds without a download repository report failure through onResult instead of
        // throwing.
        if (repo == null) {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                val settings = settingsRepository.load()
                repo.enqueueMovie(
                    playlistId = settings.lastPlaylistId,
                    streamId = movie.stream_id,
                    title = movie.name,
                    coverUrl = movie.stream_icon,
                    containerExtension = movie.container_extension,
                )
            }
            // onResult runs exactly once, with the enqueue outcome, after the coroutine finishes.
            result.onSuccess { onResult(Result.success("Download started: ${movie.name}")) }
            result.onFailure { onResult(Result.failure(it)) }
        }
    }

    fun buildPlaylistItem(movie: VodStreamEntity, onReady: (UserPlaylistItem) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val pid = settings.lastPlaylistId.orEmpty()
            val endpointId =
                settings.endpoints.find { endpoint ->
                    endpoint.playlists.any { it.id == pid }
                }?.id ?: ""
            onReady(
                UserPlaylistItem(
                    kind = "movie",
                    playlistId = pid,
                    endpointId = endpointId,
                    streamId = movie.stream_id,
                    name = movie.name,
                    coverUrl = movie.stream_icon,
                    categoryId = movie.category_id,
                    addedAtMs = System.currentTimeMillis(),
                ),
            )
        }
    }

    fun goBack() {
        val current = _state.value.view
        val next =
            when (current) {
                is MoviesView.Player ->
                    if (current.canonicalId.isNotBlank()) {
                        _state.value.listParent
                    } else {
                        MoviesView.Detail(current.movie)
                    }
                is MoviesView.Detail -> _state.value.listParent
                is MoviesView.Grid -> MoviesView.Categories
                is MoviesView.UserPlaylistView -> MoviesView.Categories
                is MoviesView.IntegrationDetail -> _state.value.listParent
                is MoviesView.IntegrationLibrary -> MoviesView.Categories
                MoviesView.Categories -> MoviesView.Categories
            }
        _state.update {
            it.copy(
                view = next,
                movies = if (next is MoviesView.Categories) emptyList() else it.movies,
            )
        }
        if (_state.value.view is MoviesView.Categories) loadCategories()
        // Returning from Detail to a Grid with no loaded movies would show an empty grid, so the
        // first page is reloaded in full.
        if (current is MoviesView.Detail && _state.value.view is MoviesView.Grid && _state.value.movies.isEmpty()) {
            loadPage(0, replace = true)
        }
    }

}
