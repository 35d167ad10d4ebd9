package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.subtitles.SubtitleSearchResult
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val opensubtitlesApi: OpenSubtitlesApi?,
    private val categoryPreloader: VodCategoryPreloader?,
) : ViewModel() {

    /**
     * Playlist whose categories are currently loaded; null forces the next load to run. Cleared
     * before every forced reload below.
     */
    private var categoriesLoadedForPlaylistId: String? = null

    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    /** Re-enter the category-picker view and force a category reload. */
    fun resetToCategories() {
        // Cleared together with the preloader cache so neither can serve categories from before
        // the reset.
        categoriesLoadedForPlaylistId = null
        categoryPreloader?.invalidateMovies()
        _state.update {
            it.copy(
                view = MoviesView.Categories,
                previousView = MoviesView.Categories,
                error = null,
                movies = emptyList(),
                recentMovies = emptyList(),
                loadedCount = 0,
                totalCount = 0,
                selectedIndex = 0,
                activeCategoryName = ""
            )
        }
        loadCategories(force = true)
    }

    /** Syncs movies for the last used playlist; the outcome is reported through `error`. */
    fun sync() {
        viewModelScope.launch {
            _state.update { it.copy(isSyncing = true, error = null) }
            val playlistId = settingsRepository.load().lastPlaylistId
            // On failure the coroutine exits here, so caches are not invalidated and the current
            // categories stay visible.
            val count = vod.syncMovies(playlistId).getOrElse { err ->
                _state.update {
                    it.copy(isSyncing = false, error = formatSyncError(err))
                }
                return@launch
            }
            // Cached categories are dropped only after a successful sync, then reloaded for the
            // synced data.
            categoryPreloader?.invalidateMovies()
            categoriesLoadedForPlaylistId = null
            loadCategories(force = true)
            _state.update {
                // The success message goes through `error` too, so the same banner and clearError
                // handle both outcomes.
                it.copy(isSyncing = false, error = "Synced $count movie(s).")
            }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /** Open the subtitle-picker dialog for the movie currently in the player. */
    fun openSubtitleSearch() {
        // Does nothing outside the player view. Opening always replaces any earlier query with the
        // movie name.
        val movie = (state.value.view as? MoviesView.Player)?.movie ?: return
        _state.update {
            it.copy(subtitles = it.subtitles.copy(
                isOpen = true,
                query = movie.name,
                error = null
            ))
        }
    }

    fun closeSubtitleSearch() {
        _state.update { it.copy(subtitles = it.subtitles.copy(isOpen = false, error = null)) }
    }

    fun updateSubtitleQuery(q: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(query = q)) }
    }

    fun searchSubtitles() {
        // The license check runs before the API check, so an unlicensed user gets the permission
        // prompt, not the build message.
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) return
        val api = opensubtitlesApi
        if (api == null) {
            _state.update {
                it.copy(subtitles = it.subtitles.copy(
                    error = "Subtitle search isn't wired in this build."
                ))
            }
            return
        }
        // A blank or whitespace-only query is ignored without setting loading or an error.
        val query = _state.value.subtitles.query.trim()
        if (query.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(subtitles = it.subtitles.copy(isLoading = true, error = null)) }
            runCatching { api.search(query) }
                .onSuccess { results ->
                    _state.update { it.copy(subtitles = it.subtitles.copy(isLoading = false, results = results)) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(subtitles = it.subtitles.copy(
                            isLoading = false,
                            error = err.message ?: "Subtitle search failed"
                        ))
                    }
                }
        }
    }

    fun pickSubtitle(result: SubtitleSearchResult) {
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) return
        // Unlike searchSubtitles, a missing API is ignored here without an error message.
        val api = opensubtitlesApi ?: return
        viewModelScope.launch {
            _state.update { it.copy(subtitles = it.subtitles.copy(isLoading = true, error = null)) }
            runCatching { api.downloadAsVtt(result.id) }
                .onSuccess { vttFile ->
                    _state.update {
                        // A successful pick closes the dialog. For language "en" and release
                        // "WEB", the label reads "EN · WEB".
                        it.copy(subtitles = it.subtitles.copy(
                            isOpen = false,
                            isLoading = false,
                            pickedFileUri = vttFile.toURI().toString(),
                            pickedLanguageLabel = "${result.language.uppercase()} · ${result.release}"
                        ))
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(subtitles = it.subtitles.copy(
                            isLoading = false,
                            error = err.message ?: "Subtitle download failed"
                        ))
                    }
                }
        }
    }

    private companion object
}
