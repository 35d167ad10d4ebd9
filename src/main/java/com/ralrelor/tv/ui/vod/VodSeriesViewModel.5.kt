package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VodSeriesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private companion object {
        // Virtual category that lists the recently played series.
        const val RECENTLY_PLAYED_CATEGORY_ID = -1000003L
    }

    private var loadJob: Job? = null

    private var requestSeq = 0

    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    /**
     * Loads one page of series and merges it into state.
     *
     * [replace]=true replaces the grid items; false appends the page. A monotonic
     * [requestSeq] drops the results of superseded requests.
     */
    private fun loadPage(page: Int, replace: Boolean) {
        // The view is read once, so the category used is the one current when the load was
        // requested.
        val view = _state.value.view
        // Only grid views are paged; a load in any other view does nothing.
        if (view !is SeriesView.Grid) {
            return
        }
        loadJob?.cancel()
        val seq = ++requestSeq
        loadJob = viewModelScope.launch {
            _state.update { it.copy(isLoadingScreen = true, error = null) }
            val result = runCatching {
                val settings = settingsRepository.load()
                val playlistId = settings.lastPlaylistId
                // Recently played series are searched and sorted in memory, and total is the
                // filtered count, so page and pageSize are ignored here.
                if (view.category?.category_id == RECENTLY_PLAYED_CATEGORY_ID) {
                    val recent = resolveRecentlyPlayedSeries(settings)
                    val searched = _state.value.search
                        .takeIf { it.isNotBlank() }
                        ?.let { needle -> recent.filter { it.name.contains(needle, ignoreCase = true) } }
                        ?: recent
                    sortSeries(searched, _state.value.sort) to searched.size
                } else {
                    val categoryId = view.category?.category_id
                    val search = _state.value.search
                    val sort = _state.value.sort
                    val items = vod.listSeries(playlistId, categoryId, search, page, _state.value.pageSize, sort)
                    val total = vod.countSeries(playlistId, categoryId, _state.value.search)
                    items to total
                }
            }
            result.onSuccess { (list, total) ->
                if (seq != requestSeq) return@onSuccess
                _state.update {
                    it.copy(
                        isLoadingScreen = false,
                        // Keep one row per library/series pair.
                        items = (if (replace) list else it.items + list)
                            .distinctBy { item -> item.library_id to item.series_id },
                        total = total,
                        page = page,
                    )
                }
            }.onFailure {
                // runCatching also catches cancellation, so it is rethrown here; otherwise a
                // request cancelled by a newer one would be shown as an error.
                if (it is CancellationException) throw it
                if (seq != requestSeq) return@onFailure
                _state.update { s -> s.copy(isLoadingScreen = false, error = it.message) }
            }
        }
    }

    private fun sortSeries(rows: List<SeriesItemEntity>, sort: VodSort): List<SeriesItemEntity> =
        when (sort) {
            VodSort.PROVIDER -> rows
            VodSort.A_Z -> rows.sortedBy { it.name.lowercase() }
            VodSort.RELEASE_DATE -> rows.sortedWith(
                compareBy<SeriesItemEntity> { it.last_modified.toLongOrNull() == null }
                    .thenByDescending { it.last_modified.toLongOrNull() ?: 0L }
                    .thenBy { it.name.lowercase() },
            )
            VodSort.RATING -> rows.sortedWith(
                compareBy<SeriesItemEntity> { it.rating_mpaa?.toDoubleOrNull() == null }
                    .thenByDescending { it.rating_mpaa?.toDoubleOrNull() ?: -1.0 }
                    .thenBy { it.name.lowercase() },
            )
        }

    fun openSeries(series: SeriesItemEntity) {
        _state.update {
            it.copy(
                view = SeriesView.Detail(series),
                listParent = if (it.view is SeriesView.Grid || it.view is SeriesView.UserPlaylistView) it.view else it.listParent,
                isLoadingEpisodes = true,
                episodes = emptyList(),
                episodeProgress = emptyMap(),
            )
        }
        viewModelScope.launch {
            val result = runCatching {
                val settings = settingsRepository.load()
                val episodes = vod.listEpisodes(settings.lastPlaylistId, series.series_id)
                episodes to episodeProgressFor(settings, series)
            }
            result
                .onSuccess { (episodes, progress) ->
                    _state.update { it.copy(isLoadingEpisodes = false, episodes = episodes, episodeProgress = progress) }
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoadingEpisodes = false, error = formatSyncError(error)) }
                }
        }
    }

}
