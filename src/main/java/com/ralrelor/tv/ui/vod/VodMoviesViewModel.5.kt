package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.core.xtream.VodRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {
    private companion object

    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    private var loadJob: Job? = null
    private var requestSeq = 0

    private fun loadPage(page: Int, replace: Boolean) {
        // Loading only happens from the grid. In any other view this is a no-op.
        val grid = _state.value.view as? MoviesView.Grid ?: return
        loadJob?.cancel()
        // Each load takes a new token, and only the load holding the latest token may write its
        // rows or its error. Older jobs are also cancelled, but one may already be past its last
        // suspension point.
        val token = ++requestSeq
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // runCatching also catches cancellation. The failure branch rethrows it, so a
            // cancelled load never shows an error.
            runCatching {
                val settings = settingsRepository.load()
                // -1000002 is the "recently played" category.
                if (grid.category?.category_id == -1000002L) {
                    val recent = resolveRecentlyPlayedMovies(settings)
                    // Recently played is filtered and sorted in memory.
                    val q = _state.value.search
                    val filtered = if (q.isBlank()) {
                        recent
                    } else {
                        recent.filter { it.name.contains(q, ignoreCase = true) }
                    }
                    // Recently played ignores page and pageSize and returns the whole filtered
                    // list each time. The total is the filtered count.
                    sortMovies(filtered, _state.value.sort) to filtered.size
                } else {
                    vod.listMovies(
                        settings.lastPlaylistId,
                        grid.category?.category_id,
                        _state.value.search,
                        page,
                        _state.value.pageSize,
                        _state.value.sort,
                    ) to vod.countMovies(
                        settings.lastPlaylistId,
                        grid.category?.category_id,
                        _state.value.search,
                    )
                }
            }.onSuccess { (rows, total) ->
                if (token != requestSeq) return@onSuccess // a newer load superseded this
                // Appended pages may overlap, so drop duplicate movies.
                _state.update { st ->
                    val merged = if (replace) rows else st.movies + rows
                    st.copy(
                        loading = false,
                        movies = merged.distinctBy { it.library_id to it.stream_id },
                        total = total,
                        page = page,
                    )
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // A failure from a superseded load is dropped so it cannot overwrite a newer
                // result.
                if (token == requestSeq) {
                    _state.update { it.copy(loading = false, error = e.message) }
                }
            }
        }
    }

    /**
     * Order movies in memory with the given mode. Undated/unrated rows go last,
     * ties are broken by name.
     */
    private fun sortMovies(rows: List<VodStreamEntity>, sort: VodSort): List<VodStreamEntity> =
        when (sort) {
            VodSort.PROVIDER -> rows
            VodSort.A_Z -> rows.sortedBy { it.name }
            VodSort.RELEASE_DATE -> rows.sortedWith(
                compareBy<VodStreamEntity> { it.release_date.isNullOrBlank() }
                    .thenByDescending { it.release_date }
                    .thenBy { it.name },
            )
            VodSort.RATING -> rows.sortedWith(
                compareBy<VodStreamEntity> { it.rating == null }
                    .thenByDescending { it.rating }
                    .thenBy { it.name },
            )
        }

    fun openDetail(movie: VodStreamEntity) {
        _state.update {
            // Remembers the list to return to. Opening a detail from another detail keeps the
            // earlier parent.
            val listParent = when (val current = it.view) {
                is MoviesView.Grid, is MoviesView.UserPlaylistView -> current
                else -> it.listParent
            }
            it.copy(view = MoviesView.Detail(movie), listParent = listParent, error = null)
        }
    }

    // Switches to the library that owns the movie, if needed, before opening its detail.
    fun openRecentDetail(movie: VodStreamEntity) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val owner = settings.endpoints.asSequence()
                .flatMap { endpoint ->
                    endpoint.playlists.asSequence().map { library -> endpoint to library }
                }
                .firstOrNull { (endpoint, library) ->
                    SettingsNormalizer.vodLibraryKey(
                        endpoint.id,
                        library.id,
                    ) == movie.library_id
                }
                ?.second
            // If no library matches, the setting stays as it is and the detail still opens.
            if (owner != null && owner.id != settings.lastPlaylistId) {
                settingsRepository.patch {
                    it.copy(lastPlaylistId = owner.id)
                }
            }
            // This runs after the patch completes, so the detail sees the owning library.
            openDetail(movie)
        }
    }

}
