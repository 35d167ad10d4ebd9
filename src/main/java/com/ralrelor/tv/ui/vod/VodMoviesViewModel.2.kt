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

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val categoryPreloader: VodCategoryPreloader?,
) : ViewModel() {
    /**
     * Set only after a full load succeeds. The cached path runs only while this matches the active
     * playlist, so a switch of playlist or a failed load forces a full reload.
     */
    private var categoriesLoadedForPlaylistId: String? = null

    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    // Reads the saved account settings, fetches movie categories and group icons for the
    // enabled playlists, and pushes the result into the screen state.
    fun loadCategories(force: Boolean = false) {
        val sw = PerfLog.start("VodMoviesViewModel.loadCategories")
        viewModelScope.launch {
            // Any exception from settings, icons or category fetches ends up in onFailure, which
            // clears bootstrapping and stores the message as the error.
            runCatching {
                val prefs = settingsRepository.load()
                val activeId = prefs.lastPlaylistId

                // Make sure every enabled playlist has its group icons; reload the
                // settings if any of them changed.
                val allIds = prefs.endpoints.flatMap { ep ->
                    ep.playlists.filter { it.enabled }.map { it.id }
                }
                var changed = false
                // Uses forEach rather than any, so every enabled playlist is still checked after
                // the first one reports a change.
                allIds.forEach { id ->
                    if (vod.ensureGroupIcons("movie", id)) changed = true
                }
                // Settings are read again only when icons changed, so the icon index below sees
                // the updated values.
                val prefsNow = if (changed) settingsRepository.load() else prefs
                val icons = GroupIcons.indexFor(prefsNow, allIds, "movie")
                // The favourites entry is dropped first, so a state holding only that entry counts
                // as empty and takes the full load.
                val favsExisting = _state.value.categories.filter { it.category_id != FAVOURITES_CATEGORY_ID }

                if (!force && favsExisting.isNotEmpty() &&
                    categoriesLoadedForPlaylistId == activeId) {
                    // Already loaded this account's categories: just refresh metadata
                    _state.update {
                        val base = withRecentlyPlayedFirst(prefsNow, favsExisting)
                        val filled = base
                        it.copy(
                            bootstrapping = false,
                            mediaFacets = MediaServerSettings.browse(
                                prefsNow.mediaServers,
                                prefsNow.mediaFavourites,
                                "movie",
                            ),
                            userIconById = prefsNow.mediaItemProgress.associateBy { ui -> ui.canonicalId },
                            assignmentsIndex = icons,
                            selectedAssignments = icons[activeId] ?: emptyMap(),
                            categories = filled,
                            resumeSnapshots = progressMapFor(prefsNow),
                        )
                    }
                    sw.stop("cached cats=${favsExisting.size}")
                    return@launch
                }
                // Shows the bootstrapping state only when nothing is listed yet. A forced refresh
                // keeps the current list visible.
                if (favsExisting.isEmpty()) {
                    _state.update { it.copy(bootstrapping = true, error = null) }
                }
                // The preloader's cache is preferred, and the result is handed back to it.
                val primaryCats = categoryPreloader?.cachedMoviesFor(activeId) ?: vod.listMovieCategories(activeId)
                categoryPreloader?.publishMovies(activeId, primaryCats)

                val allPlaylists = prefsNow.endpoints.flatMap { ep ->
                    ep.playlists.filter { it.enabled }.map { pl -> PlaylistOption.from(ep, pl) }
                }
                // A failure here fails the whole load.
                val catsByPl = allPlaylists.associate { p ->
                    p.playlistId to vod.listMovieCategories(p.playlistId)
                }
                // A failed count for one playlist becomes an empty map, so the other playlists
                // still load.
                val countsByPl = allPlaylists.associate { p ->
                    p.playlistId to
                        runCatching { vod.movieCountsByCategory(p.playlistId) }.getOrElse { emptyMap() }
                }
                Triple(prefsNow, primaryCats, Triple(allPlaylists, catsByPl, countsByPl))
            }.onSuccess { (prefs, cats, multi) ->
                val (playlists, catsByPl, countsByPl) = multi
                val idxAssignments = GroupIcons.indexFor(prefs, playlists.map { it.playlistId }, "movie")
                categoriesLoadedForPlaylistId = prefs.lastPlaylistId
                _state.update { state ->
                    state.copy(
                        bootstrapping = false,
                        userIconById = prefs.mediaItemProgress.associateBy { it.canonicalId },
                        categories = withRecentlyPlayedFirst(prefs, cats),
                        mediaFacets = MediaServerSettings.browse(prefs.mediaServers, prefs.mediaFavourites, "movie"),
                        playlists = playlists,
                        categoriesByPlaylist = catsByPl,
                        categoryCounts = countsByPl,
                        assignmentsIndex = idxAssignments,
                        selectedAssignments = idxAssignments[prefs.lastPlaylistId].orEmpty(),
                        resumeSnapshots = progressMapFor(prefs),
                    )
                }
                sw.stop("cats=${cats.size}")
                // No categories for the active playlist: let the auto-sync decide
                // whether the movie catalog needs fetching.
                if (cats.isEmpty()) maybeAutoSyncEmptyAccount(prefs)
            }.onFailure { e ->
                _state.update { it.copy(bootstrapping = false, error = e.message) }
                sw.stop("error=${e.message}")
            }
        }
    }

    private companion object {
        private const val FAVOURITES_CATEGORY_ID: Long = -1000002
    }
}
