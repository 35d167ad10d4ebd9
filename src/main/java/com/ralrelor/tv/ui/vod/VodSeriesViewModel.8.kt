package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.subtitles.SubtitleSearchResult
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the series browser state. Without opensubtitlesApi, subtitle picking does nothing, and
 * without categoryPreloader, cache invalidation is skipped.
 */
class VodSeriesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val opensubtitlesApi: OpenSubtitlesApi? = null,
    private val categoryPreloader: VodCategoryPreloader? = null,
) : ViewModel() {

    /**
     * Cleared together with the preloader cache on reset and after a sync, so the next category
     * load is not matched to an earlier playlist.
     */
    private var categoriesLoadedForPlaylistId: String? = null
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state

    fun pickSubtitle(result: SubtitleSearchResult) {
        // The license check comes first, so a denied call changes no state at all.
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) {
            return
        }
        val api = opensubtitlesApi ?: return
        viewModelScope.launch {
            // Shows progress and drops any earlier error before the download starts.
            _state.update { current ->
                current.copy(
                    subtitles = current.subtitles.copy(
                        downloading = true, downloadError = null,
                    ),
                )
            }
            val download = runCatching { api.downloadAsVtt(result.id) }
            // The downloaded VTT becomes a file URI for the player. The label reads like "EN ·
            // <release>".
            download.onSuccess { file ->
                _state.update { current ->
                    current.copy(
                        subtitles = current.subtitles.copy(
                            pickerOpen = false,
                            downloading = false,
                            selectedUrl = file.toURI().toString(),
                            selectedLabel = "${result.language.uppercase()} · ${result.release}",
                        ),
                    )
                }
            }
            // The picker stays open so another result can be tried. A generic text covers
            // exceptions without a message.
            download.onFailure { e ->
                _state.update { current ->
                    current.copy(
                        subtitles = current.subtitles.copy(
                            downloading = false,
                            downloadError = e.message ?: "Subtitle download failed",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Only the selection is cleared. The picker and download flags are left as they are.
     */
    fun clearSubtitle() {
        _state.update { current ->
            current.copy(
                subtitles = current.subtitles.copy(
                    selectedUrl = null, selectedLabel = null,
                ),
            )
        }
    }

    private fun recordRecentlyPlayed(series: SeriesItemEntity) {
        viewModelScope.launch {
            settingsRepository.patch { current ->
                current.copy(
                    recentlyPlayedRefs = com.ralrelor.tv.core.settings.recordRecentRef(
                        current.recentlyPlayedRefs,
                        com.ralrelor.tv.core.settings.RecentlyPlayedRef(
                            kind = "series",
                            playlistItemId = series.series_id,
                        ),
                    ),
                )
            }
            // This runs only after the settings patch has finished, because it is in the same
            // coroutine.
            loadCategories()
        }
    }

    /**
     * Build a [UserPlaylistItem] for [series] using the active playlist context, then hand it to
     * [onReady]. A series detail doesn't carry its playlist, so we resolve it from settings here.
     * [onReady] runs on the main dispatcher (the continuation of the settings load).
     */
    fun buildPlaylistItem(
        series: SeriesItemEntity,
        onReady: (UserPlaylistItem) -> Unit,
    ) {
        viewModelScope.launch {
            val current = settingsRepository.load()
            val playlistId = current.lastPlaylistId.orEmpty()
            // If no endpoint lists this playlist, endpointId is empty.
            val endpointId = current.endpoints
                .firstOrNull { e -> e.playlists.any { it.id == playlistId } }
                ?.id
                .orEmpty()
            val item = UserPlaylistItem(
                type = "series",
                playlistId = playlistId,
                endpointId = endpointId,
                itemId = series.series_id,
                name = series.name,
                logoUrl = series.cover,
                categoryId = series.category_id,
                addedAt = System.currentTimeMillis(),
            )
            onReady(item)
        }
    }

    fun goBack() {
        // This snapshot is taken before the update below, which decides where we came from.
        val current = _state.value

        // From an integration episode list, go back to its library and reload it.
        if (current.view is SeriesView.IntegrationEpisodes) {
            // Loading is set and old episodes are dropped so the library does not show stale rows
            // while it reloads.
            _state.update {
                it.copy(
                    view = current.view.library,
                    loading = true,
                    message = null,
                    integrationEpisodes = emptyList(),
                )
            }
            reloadIntegrationSeries()
            return
        }

        // The target is computed from the latest state inside update, not from the snapshot.
        _state.update { latest ->
            val targetView: SeriesView = when (val view = latest.view) {
                is SeriesView.Detail -> latest.listParent
                SeriesView.Categories -> SeriesView.Categories
                is SeriesView.UserPlaylistView -> SeriesView.Categories
                is SeriesView.IntegrationLibrary -> SeriesView.Categories
                // A player without a canonical id returns to its series detail; otherwise to the list behind it.
                is SeriesView.Player -> if (view.canonicalId.isBlank()) SeriesView.Detail(view.series) else latest.listParent
                is SeriesView.Grid -> SeriesView.Categories
                is SeriesView.IntegrationEpisodes -> view.library
            }
            latest.copy(view = targetView)
        }
        // Read from the snapshot, because the state's view has already changed.
        val leavingDetail = current.view is SeriesView.Detail
        val targetView = _state.value.view
        if (targetView is SeriesView.Categories) {
            loadCategories()
        }
        // A grid with no items, reached from a detail view, gets its first page reloaded.
        if (leavingDetail && targetView is SeriesView.Grid && _state.value.items.isEmpty()) {
            loadPage(0, true)
        }
    }

    fun resetToCategories() {
        // Forget the loaded playlist and the cache so the forced reload below fetches categories
        // again.
        categoriesLoadedForPlaylistId = null
        categoryPreloader?.invalidateSeries()
        _state.update {
            it.copy(
                view = SeriesView.Categories,
                listParent = SeriesView.Categories,
                message = null,
                items = emptyList(),
                categories = emptyList(),
                page = 0,
                totalCount = 0,
                query = "",
                categoryHistory = emptyList(),
            )
        }
        loadCategories(true)
    }

    fun sync() {
        viewModelScope.launch {
            _state.update { it.copy(syncing = true, message = null) }
            val endpointId = settingsRepository.load().lastPlaylistId
            val result = vod.syncSeries(endpointId)
            // The cache is invalidated before the forced reload so newly synced categories show
            // up.
            result.onSuccess { count ->
                categoryPreloader?.invalidateSeries()
                categoriesLoadedForPlaylistId = null
                loadCategories(true)
                _state.update { it.copy(syncing = false, message = "Synced $count series.") }
            }
            result.onFailure { error ->
                _state.update { it.copy(syncing = false, message = formatSyncError(error)) }
            }
        }
    }

    private companion object
}
