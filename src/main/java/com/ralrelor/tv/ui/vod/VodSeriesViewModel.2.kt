package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.xtream.VodRepository
import com.ralrelor.tv.ui.live.PlaylistOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Series-category screen state. The category list comes from the active playlist, and every
 * enabled playlist gets its own categories, counts and icons.
 */
class VodSeriesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val categoryPreloader: VodCategoryPreloader?,
) : ViewModel() {

    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    /**
     * Playlist whose categories are on screen. It is set only after a successful load, so a failed
     * load leaves the old marker and the next call fetches again.
     */
    private var categoriesLoadedForPlaylistId: String? = null

    private companion object

    /**
     * Load the series-category list. Unless [force] is set, a list already loaded for
     * the active playlist is kept and only its derived state (recent-first order,
     * providers, icons) is refreshed.
     */
    fun loadCategories(force: Boolean = false) {
        val sw = PerfLog.start("VodSeriesViewModel.loadCategories")
        viewModelScope.launch {
            // Any exception in this block ends in onFailure. Per-playlist counts are the
            // exception, because each one is caught on its own below.
            runCatching {
                var s = settingsRepository.load()
                val activePlaylistId = s.lastPlaylistId
                val enabledPlaylists = s.endpoints
                    .flatMap { ep -> ep.playlists.filter { it.enabled }.map { it.id } }
                // Make sure group icons exist for every enabled playlist; re-read the
                // settings if any of them changed.
                var iconsChanged = false
                for (playlistId in enabledPlaylists) {
                    if (vod.ensureGroupIcons("series", playlistId)) iconsChanged = true
                }
                // Re-read so that indexFor sees the icons that ensureGroupIcons just wrote.
                if (iconsChanged) s = settingsRepository.load()
                val groupIcons = GroupIcons.indexFor(s, enabledPlaylists, "series")
                // Categories currently shown, without the synthetic recently-played row.
                val cachedAtStart = _state.value.categories
                    .filter { it.category_id != -1000003L }
                // Don't re-pull the list when it's already showing.
                if (!force && cachedAtStart.isNotEmpty() &&
                    categoriesLoadedForPlaylistId == activePlaylistId
                ) {
                    // The fast path refreshes only order, providers and icons. The playlists,
                    // playlistCategories and playlistCounts values stay from the last full load.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            categories = withRecentlyPlayedFirst(s, cachedAtStart),
                            providers = MediaServerSettings.browse(
                                s.mediaServers, s.mediaFavourites, "series"
                            ),
                            groupIcons = groupIcons,
                            categoryIcons = groupIcons[activePlaylistId] ?: emptyMap(),
                        )
                    }
                    sw.stop("cached cats=${cachedAtStart.size}")
                    return@launch
                }
                // Only flip the loading flag when there's nothing on screen.
                if (cachedAtStart.isEmpty()) {
                    // When a list is already visible, it stays on screen with no spinner and the
                    // previous errorMessage is kept.
                    _state.update { it.copy(isLoading = true, errorMessage = null) }
                }
                // Prefer the preloader's cached list (and publish it so later mode
                // activations reuse it); only hit the DB if nothing was cached.
                val warm = categoryPreloader?.cachedSeriesFor(activePlaylistId)
                    ?: vod.listSeriesCategories(activePlaylistId)
                // The list is published even when it came from the preloader itself.
                categoryPreloader?.publishSeries(activePlaylistId, warm)
                // Categories of every enabled playlist.
                val allWithId = s.endpoints.flatMap { ep ->
                    ep.playlists.filter { it.enabled }.map { PlaylistOption.from(ep, it) }
                }
                // Unlike counts, one playlist failing here fails the whole load.
                val playlistCategories = allWithId.associate { option ->
                    option.playlistId to vod.listSeriesCategories(option.playlistId)
                }
                // Per-(playlist, category) item counts; a playlist that fails gets an empty map.
                val playlistCounts = allWithId.associate { option ->
                    option.playlistId to runCatching {
                        vod.seriesCountsByCategory(option.playlistId)
                    }.getOrDefault(emptyMap())
                }
                // Results are nested in Triples so that onSuccess gets everything from one
                // runCatching.
                Triple(s, warm, Triple(allWithId, playlistCategories, playlistCounts))
            }.onSuccess { (s, warm, browse) ->
                val (allWithId, playlistCategories, playlistCounts) = browse
                val groupIcons = GroupIcons.indexFor(s, allWithId.map { it.playlistId }, "series")
                categoriesLoadedForPlaylistId = s.lastPlaylistId
                _state.update {
                    it.copy(
                        isLoading = false,
                        categories = withRecentlyPlayedFirst(s, warm),
                        // Media servers that offer series browsing.
                        providers = MediaServerSettings.browse(
                            s.mediaServers, s.mediaFavourites, "series"
                        ),
                        playlists = allWithId,
                        playlistCategories = playlistCategories,
                        groupIcons = groupIcons,
                        categoryIcons = groupIcons[s.lastPlaylistId] ?: emptyMap(),
                        playlistCounts = playlistCounts,
                    )
                }
                sw.stop("cats=${warm.size}")
                // Empty library → try an automatic sync.
                if (warm.isEmpty()) maybeAutoSyncEmptyAccount(s)
            }.onFailure { t ->
                _state.update { it.copy(isLoading = false, errorMessage = t.message) }
                // Categories already in state are left as they were on failure.
                sw.stop("error=${t.message}")
            }
        }
    }

}
