package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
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

class VodSeriesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val _state: MutableStateFlow<SeriesUiState>,
) : ViewModel() {

    val state: StateFlow<SeriesUiState> = _state

    private var searchDebounceJob: Job? = null

    fun loadRecentSeries(limit: Int, onReady: (List<SeriesItemEntity>) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            onReady(resolveRecentlyPlayedSeries(settings).take(limit))
        }
    }

    fun openUserPlaylist(playlistId: String, playlistName: String) {
        _state.update {
            // The same view object fills both view and contentView.
            val view = SeriesView.UserPlaylistView(playlistId, playlistName)
            it.copy(
                view = view,
                contentView = view,
                error = null,
            )
        }
    }

    fun seriesById(libraryId: String, seriesId: Long, onReady: (SeriesItemEntity?) -> Unit) {
        viewModelScope.launch {
            val entity = vod.getSeriesByLibrary(libraryId, seriesId)
            onReady(entity)
        }
    }

    fun setSearch(query: String) {
        val trimmed = query.trim()
        // Page resets to 0 at once, so paging before the delayed reload starts from the new query.
        _state.update { it.copy(page = 0, search = trimmed) }
        // Cancelling the previous job means only the last keystroke within 250 ms triggers a
        // reload.
        searchDebounceJob?.cancel()
        // Debounce typing before reloading results
        searchDebounceJob = viewModelScope.launch {
            delay(250L)
            if (_state.value.view is SeriesView.IntegrationLibrary) {
                reloadIntegrationSeries()
            } else {
                loadPage(0, true)
            }
        }
    }

    fun setSort(sort: VodSort) {
        // Picking the current sort again is a no-op and causes no reload.
        if (_state.value.sort != sort) {
            // Cancel any pending search reload, because the sort change reloads or re-sorts
            // itself.
            searchDebounceJob?.cancel()
            val integration = _state.value.view is SeriesView.IntegrationLibrary
            _state.update { current ->
                // Integration items are sorted locally; other views reload sorted from the repository
                val items: List<MediaCatalogItem> = if (integration) {
                    MediaServerSettings.sortCatalog(current.integrationItems, sort)
                } else {
                    current.integrationItems
                }
                current.copy(
                    integrationItems = items,
                    page = 0,
                    sort = sort,
                )
            }
            if (!integration) {
                loadPage(0, true)
            }
        }
    }

    fun loadNextPage() {
        val current = _state.value
        // Stop when a load is running or every item up to totalItems is already held.
        if (current.loading || current.items.size >= current.totalItems) return
        // Skip paging while a search reload is pending, because that reload restarts at page 0 and
        // would replace this page.
        if (searchDebounceJob?.isActive == true) return
        loadPage(current.page + 1, false)
    }
}
