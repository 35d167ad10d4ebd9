package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val SEARCH_DEBOUNCE_MS = 250L

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {
    private var searchDebounceJob: Job? = null
    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state

    fun openCategory(category: VodCategoryEntity) {
        // Cancelling the pending search keeps it from reloading results over the newly opened
        // category.
        searchDebounceJob?.cancel()
        _state.update {
            val view = MoviesView.Grid(category)
            it.copy(
                view = view,
                browseView = view,
                page = 0,
            )
        }
        loadPage(0, replace = true)
    }

    fun openPlaylistCategory(playlistId: String, category: VodCategoryEntity) {
        searchDebounceJob?.cancel()
        viewModelScope.launch {
            // The view changes only after this settings patch finishes, and the query is cleared,
            // unlike in openCategory.
            settingsRepository.patch { it.openPlaylistCategoryPatch(playlistId) }
            val view = MoviesView.Grid(category)
            _state.update {
                it.copy(
                    view = view,
                    browseView = view,
                    page = 0,
                    query = "",
                )
            }
            loadPage(0, replace = true)
        }
    }

    fun openUserPlaylist(playlistId: String, playlistName: String) {
        _state.update {
            val view = MoviesView.UserPlaylistView(playlistId, playlistName)
            it.copy(
                view = view,
                browseView = view,
                detailItem = null,
            )
        }
    }

    fun movieById(libraryId: String, streamId: Long, onReady: (VodStreamEntity?) -> Unit) {
        viewModelScope.launch { onReady(vod.getMovieByLibrary(libraryId, streamId)) }
    }

    fun setSearch(query: String) {
        val trimmed = query.trim()
        _state.update { it.copy(page = 0, query = trimmed) }
        searchDebounceJob?.cancel()
        // Wait for typing to settle before reloading the results.
        searchDebounceJob =
            viewModelScope.launch {
                delay(SEARCH_DEBOUNCE_MS)
                if (_state.value.view is MoviesView.IntegrationLibrary) {
                    reloadIntegrationLibrary()
                } else {
                    loadPage(0, replace = true)
                }
            }
    }

    fun setSort(sort: VodSort) {
        // Re-selecting the current sort returns here and triggers no reload.
        if (_state.value.sort == sort) return
        searchDebounceJob?.cancel()
        // Integration library items are re-sorted in memory and not reloaded; every other view
        // reloads from page 0 with the new sort.
        val integration = _state.value.view is MoviesView.IntegrationLibrary
        _state.update {
            it.copy(
                integrationItems = if (integration) MediaServerSettings.sortCatalog(it.integrationItems, sort) else it.integrationItems,
                page = 0,
                sort = sort,
            )
        }
        if (!integration) loadPage(0, replace = true)
    }

    fun loadNextPage() {
        val s = _state.value
        // Paging stops while a load is in flight or once every movie counted in totalMovies is
        // already held.
        if (s.loading || s.movies.size >= s.totalMovies) return
        // A pending search debounce means the query just changed and page was reset to 0, so
        // appending page + 1 now would mix results from the old query into the new list.
        val debounce = searchDebounceJob
        if (debounce?.isActive == true) return
        loadPage(s.page + 1, replace = false)
    }

}
