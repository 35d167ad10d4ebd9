/*
 * Drives the movies screen from one MutableStateFlow of MoviesUiState that holds the current view,
 * category lists, loaded movie pages, progress maps, subtitle dialog state and errors, and every
 * public method changes it through update. loadCategories reads settings, gathers categories,
 * per-category counts and group icons for every enabled playlist, and may start a throttled sync
 * when the active playlist has no categories. Opening a category loads pages through loadPage,
 * which shares one job slot and a request counter with the media-server library reload, so only
 * the newest load writes its results. Playback, progress, recently played, downloads, favourites
 * and subtitles are saved through SettingsRepository patches, the media-server repository or the
 * download repository, and the affected part of the state is refreshed afterwards. goBack uses
 * listParent to return to the list that a detail or player was opened from.
 */
package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.mediaserver.MediaFavourite
import com.ralrelor.tv.core.mediaserver.MediaItemProgress
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.subtitles.SubtitleSearchResult
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.core.xtream.VodRepository
import com.ralrelor.tv.core.xtream.XtreamException
import com.ralrelor.tv.ui.live.PlaylistOption
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Movies screen data source.
 */
class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val opensubtitlesApi: OpenSubtitlesApi? = null,
    private val downloads: DownloadRepository? = null,
    private val categoryPreloader: VodCategoryPreloader? = null,
    private val mediaServers: MediaServerRepository,
) : ViewModel() {
    /**
     * The only writable copy of the screen state; writes go through update, which applies each
     * change to the latest value even when several coroutines write at once.
     */
    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    /**
     * Playlist id whose categories are in the state. loadCategories takes its cached path only
     * while this equals the settings' lastPlaylistId; sync and resetToCategories clear it.
     */
    private var categoriesLoadedForPlaylistId: String? = null
    /**
     * The one grid page or media-server library load in flight; starting another load cancels it
     * first.
     */
    private var loadJob: Job? = null
    /**
     * Incremented for every new load. Each load keeps its own token and writes results only while
     * the token still equals this counter, so a late reply from an older request cannot overwrite
     * a newer one.
     */
    private var requestSeq: Int = 0
    /**
     * Pending delayed reload started by setSearch. openCategory, openPlaylistCategory and setSort
     * cancel it, and loadNextPage does nothing while it is active.
     */
    private var searchDebounceJob: Job? = null

    // Auto-sync bookkeeping, keyed by account.
    private val autoSyncByAccount = HashMap<String, AutoSyncRecord>()

    init {
        // Records a diagnostic event each time the view model is created.
        PerfLog.event("VodMoviesViewModel.init")
    }

    private companion object {
        /**
         * One minute: an auto-sync with unchanged credentials is not attempted again for the same
         * playlist within this time.
         */
        const val AUTO_SYNC_THROTTLE_MS = 60_000L
        /**
         * Delay after the last search edit before results reload.
         */
        const val SEARCH_DEBOUNCE_MS = 250L
        /**
         * Marker id of the synthetic recently played category; loadPage resolves that category
         * from settings instead of asking the repository for a page.
         */
        private const val RECENTLY_PLAYED_CATEGORY_ID: Long = -1000002
    }

    /**
     * One record per playlist id in autoSyncByAccount, holding the credential string and the time
     * of the last auto-sync attempt.
     */
    private data class AutoSyncRecord(
        val credentialsFingerprint: String,
        val lastAttemptUtc: Long,
    )

    // Reads the saved account settings, fetches movie categories and group icons for the
    // enabled playlists, and pushes the result into the screen state.
    fun loadCategories(force: Boolean = false) {
        /**
         * The stopwatch is stopped on the cached path, after a full load, or on failure, each with
         * its own summary text.
         */
        val sw = PerfLog.start("VodMoviesViewModel.loadCategories")
        viewModelScope.launch {
            // Any exception from settings, icons or category fetches ends up in onFailure, which
            // clears loading and stores the message as the error.
            runCatching {
                // activeId may be null; the repository is then asked for categories with an empty
                // playlist id.
                val prefs = settingsRepository.load()
                val activeId = prefs.lastPlaylistId

                // Make sure every enabled playlist has its group icons; reload the
                // settings if any of them changed.
                val allIds = prefs.endpoints.flatMap { ep ->
                    ep.playlists.filter { it.enabled }.map { it.id }
                }
                // Set when ensureGroupIcons reports a change for any playlist. forEach does not
                // stop early, so every enabled playlist is checked even after the first change.
                var changed = false
                allIds.forEach { id ->
                    if (vod.ensureGroupIcons("movie", id)) changed = true
                }
                // Reading the settings again lets GroupIcons.indexFor see what ensureGroupIcons
                // saved; without a change the first read is reused.
                val prefsNow = if (changed) settingsRepository.load() else prefs
                val icons = GroupIcons.indexFor(prefsNow, allIds, "movie")
                // The recently played entry is dropped first, so a state holding only that entry counts
                // as empty and takes the full load.
                val loadedCategories = _state.value.categories.filter { it.category_id != RECENTLY_PLAYED_CATEGORY_ID }

                // The cached path needs all three: no force, at least one real category, and
                // categories loaded for the same active playlist. Switching from playlist A to B
                // leaves the marker at A, which differs from B, so the full load runs.
                if (!force && loadedCategories.isNotEmpty() &&
                    categoriesLoadedForPlaylistId == activeId) {
                    // Already loaded this account's categories: just refresh metadata
                    _state.update {
                        // The recently played entry is added again, or left out, from the current
                        // recentMovies, because recordRecentlyPlayed reaches this path without
                        // force after each play.
                        val base = withRecentlyPlayedFirst(prefsNow, loadedCategories)
                        it.copy(
                            loading = false,
                            integrationGroups = MediaServerSettings.browse(
                                prefsNow.mediaServers,
                                prefsNow.mediaFavourites,
                                "movie",
                            ),
                            integrationProgress = prefsNow.mediaItemProgress.associateBy { ui -> ui.canonicalId },
                            groupIconsByPlaylist = icons,
                            activeGroupIcons = icons[activeId] ?: emptyMap(),
                            categories = base,
                            movieProgress = progressMapFor(prefsNow),
                        )
                    }
                    sw.stop("cached cats=${loadedCategories.size}")
                    return@launch
                }
                // Shows the loading state only when nothing is listed yet. A forced refresh
                // keeps the current list visible.
                if (loadedCategories.isEmpty()) {
                    _state.update { it.copy(loading = true, error = null) }
                }
                // The preloader's cache is used first; the repository is queried only on a miss or
                // when there is no preloader. The result is then handed back to the preloader.
                val primaryCats = categoryPreloader?.cachedMoviesFor(activeId) ?: vod.listMovieCategories(activeId.orEmpty())
                categoryPreloader?.publishMovies(activeId, primaryCats)

                // Same enabled-playlist filter as allIds, turned into PlaylistOption values for
                // the playlist picker.
                val allPlaylists = prefsNow.endpoints.flatMap { ep ->
                    ep.playlists.filter { it.enabled }.map { pl -> PlaylistOption.from(ep, pl) }
                }
                // Categories are fetched one playlist after another. An exception here fails the
                // whole load and reaches onFailure.
                val catsByPl = allPlaylists.associate { p ->
                    p.playlistId to vod.listMovieCategories(p.playlistId)
                }
                // Unlike categories, a failed count query only gives that playlist an empty map
                // and does not fail the load.
                val countsByPl = allPlaylists.associate { p ->
                    p.playlistId to
                        runCatching { vod.movieCountsByCategory(p.playlistId) }.getOrElse { emptyMap() }
                }
                // Packs settings, active categories and the per-playlist data so onSuccess can
                // destructure them.
                Triple(prefsNow, primaryCats, Triple(allPlaylists, catsByPl, countsByPl))
            }.onSuccess { (prefs, cats, multi) ->
                val (playlists, catsByPl, countsByPl) = multi
                // Icons are computed again for the ids of the PlaylistOption list, the same ids
                // that playlists in the state hold and that publishGroupIcons later uses.
                val idxAssignments = GroupIcons.indexFor(prefs, playlists.map { it.playlistId }, "movie")
                // Set only after a successful full load, so the next non-forced call for this
                // playlist takes the cached path.
                categoriesLoadedForPlaylistId = prefs.lastPlaylistId
                _state.update { state ->
                    state.copy(
                        loading = false,
                        integrationProgress = prefs.mediaItemProgress.associateBy { it.canonicalId },
                        categories = withRecentlyPlayedFirst(prefs, cats),
                        integrationGroups = MediaServerSettings.browse(prefs.mediaServers, prefs.mediaFavourites, "movie"),
                        playlists = playlists,
                        categoriesByPlaylist = catsByPl,
                        categoryCountsByPlaylist = countsByPl,
                        groupIconsByPlaylist = idxAssignments,
                        activeGroupIcons = idxAssignments[prefs.lastPlaylistId].orEmpty(),
                        movieProgress = progressMapFor(prefs),
                    )
                }
                sw.stop("cats=${cats.size}")
                // No categories for the active playlist: let the auto-sync decide
                // whether the movie catalog needs fetching.
                if (cats.isEmpty()) maybeAutoSyncEmptyAccount(prefs)
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = e.message) }
                sw.stop("error=${e.message}")
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // Recently Played movies
    // ----------------------------------------------------------------------------------

    private fun withRecentlyPlayedFirst(settings: AppSettings, cats: List<VodCategoryEntity>) =
        if (settings.recentMovies.isEmpty()) cats
        else listOf(VodCategoryEntity("", RECENTLY_PLAYED_CATEGORY_ID, "Recently Played", Int.MIN_VALUE)) + cats

    /**
     * Looks up each saved recent entry by its library id and stream id pair; with no entries it
     * returns an empty list without calling the repository.
     */
    private suspend fun resolveRecentlyPlayedMovies(settings: AppSettings) =
        if (settings.recentMovies.isEmpty()) emptyList()
        else vod.getMoviesByLibrary(settings.recentMovies.map { it.libraryId to it.streamId })

    /** Loads up to [limit] recently played movies and passes them to [onReady]. */
    fun loadRecentMovies(limit: Int = 20, onReady: (List<VodStreamEntity>) -> Unit) {
        // limit is applied after every recent entry has been resolved. onReady runs inside the
        // launched coroutine.
        viewModelScope.launch {
            val settings = settingsRepository.load()
            onReady(resolveRecentlyPlayedMovies(settings).take(limit))
        }
    }

    // ----------------------------------------------------------------------------------
    // Group (category) icons
    // ----------------------------------------------------------------------------------

    fun setGroupIcon(categoryId: Long, icon: String) {
        // Does nothing while no playlist has been selected; otherwise it hands off to the playlist
        // overload, which launches its own coroutine.
        viewModelScope.launch {
            val s = settingsRepository.load()
            val pid = s.lastPlaylistId ?: return@launch
            setGroupIcon(pid, categoryId, icon)
        }
    }

    /**
     * Same lookup as setGroupIcon: it returns without a selected playlist and otherwise delegates
     * to the playlist overload.
     */
    fun resetGroupIcon(categoryId: Long) {
        viewModelScope.launch {
            val s = settingsRepository.load()
            val pid = s.lastPlaylistId ?: return@launch
            resetGroupIcon(pid, categoryId)
        }
    }

    /**
     * The patch is awaited before the icons are published again, so the state shows the saved
     * icon.
     */
    fun setGroupIcon(playlistId: String, categoryId: Long, icon: String) {
        viewModelScope.launch {
            settingsRepository.patch(SetGroupIconSettings(playlistId, categoryId, icon))
            publishGroupIcons("movie")
        }
    }

    /**
     * The reset patch takes the category name. It is looked up in that playlist's category list
     * first, then in the active list, and is an empty string when neither has the category.
     */
    fun resetGroupIcon(playlistId: String, categoryId: Long) {
        viewModelScope.launch {
            val cat = _state.value.categoriesByPlaylist[playlistId]?.firstOrNull { it.category_id == categoryId }
                ?: _state.value.categories.firstOrNull { it.category_id == categoryId }
            val name = cat?.category_name ?: ""
            settingsRepository.patch(ResetGroupIconSettings(playlistId, categoryId, name))
            publishGroupIcons("movie")
        }
    }

    /**
     * Recomputes icons for every playlist in the state. Before categories have loaded, the list
     * falls back to the active playlist alone, or to no ids when none is selected.
     */
    private suspend fun publishGroupIcons(scope: String) {
        val settings = settingsRepository.load()
        val ids = _state.value.playlists.map { it.playlistId }.ifEmpty {
            listOfNotNull(settings.lastPlaylistId)
        }
        val byPlaylist = GroupIcons.indexFor(settings, ids, scope)
        _state.update { prev ->
            prev.copy(
                groupIconsByPlaylist = byPlaylist,
                activeGroupIcons = byPlaylist[settings.lastPlaylistId] ?: emptyMap()
            )
        }
    }

    /**
     * Starts a sync for the last-selected account unless one was already attempted with the
     * same credentials within the last minute.
     */
    private fun maybeAutoSyncEmptyAccount(settings: AppSettings) {
        // Without a selected playlist or a matching account there is nothing to sync.
        val pid = settings.lastPlaylistId.orEmpty()
        if (pid.isEmpty()) return
        val (entry, acct) = SettingsNormalizer.findAccount(settings, pid) ?: return
        // Portal URL, username and password are joined, so changing any of them allows a new
        // attempt at once despite the throttle.
        val fingerprint = "${entry.portalUrl}|${acct.username}|${acct.password}"
        val now = System.currentTimeMillis()
        val previous = autoSyncByAccount[pid]
        // With a first attempt at t=0, a call at t=30 000 ms with the same credentials is skipped
        // (30 000 < 60 000); one at t=60 000 ms goes ahead.
        val shouldSync = previous == null ||
            previous.credentialsFingerprint != fingerprint ||
            now - previous.lastAttemptUtc >= AUTO_SYNC_THROTTLE_MS
        if (!shouldSync) return
        // The record is written before sync runs, so a failed sync still counts. sync ends in a
        // forced loadCategories, which can come back here while the list is still empty, and this
        // record stops that from looping within the minute.
        autoSyncByAccount[pid] = AutoSyncRecord(fingerprint, now)
        sync()
    }

    fun openCategory(category: VodCategoryEntity) {
        // Cancelling the pending search reload stops it from reloading against the view being
        // left.
        searchDebounceJob?.cancel()
        _state.update {
            // The grid becomes both view and listParent, so going back from a movie detail returns
            // here. The search text is kept, unlike in openPlaylistCategory.
            val view = MoviesView.Grid(category)
            it.copy(
                view = view,
                listParent = view,
                page = 0,
            )
        }
        loadPage(0, replace = true)
    }

    fun openPlaylistCategory(playlistId: String, category: VodCategoryEntity) {
        // The patch is awaited before loadPage, which reads the playlist id from settings. The
        // search text is cleared for the new category.
        searchDebounceJob?.cancel()
        viewModelScope.launch {
            settingsRepository.patch(OpenPlaylistCategorySettings(playlistId))
            val view = MoviesView.Grid(category)
            _state.update {
                it.copy(
                    view = view,
                    listParent = view,
                    page = 0,
                    search = "",
                )
            }
            loadPage(0, replace = true)
        }
    }

    fun openUserPlaylist(playlistId: String, playlistName: String) {
        // Only switches the view; no load starts here, and page and search stay as they were.
        _state.update {
            val view = MoviesView.UserPlaylistView(playlistId, playlistName)
            it.copy(
                view = view,
                listParent = view,
            )
        }
    }

    fun movieById(libraryId: String, streamId: Long, onReady: (VodStreamEntity?) -> Unit) {
        // onReady receives the repository's result, which is null when the movie isn't found.
        viewModelScope.launch { onReady(vod.getMovieByLibrary(libraryId, streamId)) }
    }

    fun setSearch(query: String) {
        // The trimmed query and page 0 are stored at once. Each call cancels the previous timer,
        // so typing with keystrokes 100 ms apart reloads only once, 250 ms after the last key.
        val trimmed = query.trim()
        _state.update { it.copy(page = 0, search = trimmed) }
        searchDebounceJob?.cancel()
        // Wait for typing to settle before reloading the results.
        searchDebounceJob =
            viewModelScope.launch {
                delay(SEARCH_DEBOUNCE_MS)
                // The view is checked when the timer fires, not when the text was typed.
                if (_state.value.view is MoviesView.IntegrationLibrary) {
                    reloadIntegrationLibrary()
                } else {
                    loadPage(0, replace = true)
                }
            }
    }

    fun setSort(sort: VodSort) {
        // Choosing the current sort again does nothing and starts no reload.
        if (_state.value.sort == sort) return
        searchDebounceJob?.cancel()
        // Media-server items are sorted again in memory with no fetch; the Xtream grid reloads
        // page 0 from the repository in the new order.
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
        // No further page while a load runs or once every row is loaded; for example, 60 rows
        // shown out of 60 in total stops paging.
        if (s.loading || s.movies.size >= s.totalMovies) return
        // A pending search reload will replace the list with page 0, so appending a page for the
        // old query is skipped.
        if (searchDebounceJob?.isActive == true) return
        loadPage(s.page + 1, replace = false)
    }

    private fun loadPage(page: Int, replace: Boolean) {
        // Only the grid view loads pages; every other view returns here without touching loadJob.
        val grid = _state.value.view as? MoviesView.Grid ?: return
        loadJob?.cancel()
        val token = ++requestSeq
        loadJob = viewModelScope.launch {
            // loading stays true until this load finishes, which also blocks loadNextPage.
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                val settings = settingsRepository.load()
                // Recently played is resolved whole on every call: the page number is ignored and
                // the total is the filtered count, so loadNextPage stops after the first load.
                if (grid.category?.category_id == RECENTLY_PLAYED_CATEGORY_ID) {
                    val recent = resolveRecentlyPlayedMovies(settings)
                    // Recently played is filtered and sorted in memory.
                    val q = _state.value.search
                    val filtered = if (q.isBlank()) {
                        recent
                    } else {
                        recent.filter { it.name.contains(q, ignoreCase = true) }
                    }
                    sortMovies(filtered, _state.value.sort) to filtered.size
                } else {
                    // Other grids page through the repository, with a separate count query using
                    // the same playlist, category and search; the category id is null when the
                    // grid has none.
                    vod.listMovies(
                        settings.lastPlaylistId.orEmpty(),
                        grid.category?.category_id,
                        _state.value.search,
                        page,
                        _state.value.pageSize,
                        _state.value.sort,
                    ) to vod.countMovies(
                        settings.lastPlaylistId.orEmpty(),
                        grid.category?.category_id,
                        _state.value.search,
                    )
                }
            }.onSuccess { (rows, total) ->
                if (token != requestSeq) return@onSuccess // a newer load superseded this
                // Appended pages may overlap, so drop duplicate movies.
                _state.update { st ->
                    val merged = if (replace) rows else st.movies + rows
                    // page is written only on success, so after a failed next-page load the
                    // following loadNextPage asks for the same page again.
                    st.copy(
                        loading = false,
                        movies = merged.distinctBy { it.library_id to it.stream_id },
                        totalMovies = total,
                        page = page,
                    )
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // A cancelled load rethrows above, and a superseded one leaves the state alone, so
                // only the newest load shows an error.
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
            // Used only for recently played, where PROVIDER keeps the order that
            // resolveRecentlyPlayedMovies returned.
            VodSort.PROVIDER -> rows
            VodSort.A_Z -> rows.sortedWith(NameLowercaseComparator())
            VodSort.RELEASE_DATE -> rows.sortedWith(
                ThenByNameComparator(ThenByReleaseDayDescending(ReleaseDayNullComparator())),
            )
            VodSort.RATING -> rows.sortedWith(
                ThenByNameSecondComparator(ThenByRatingDescending(RatingNullComparator())),
            )
        }

    fun openDetail(movie: VodStreamEntity) {
        _state.update {
            // A grid or user playlist becomes the parent. From other views, such as a player, the
            // earlier parent is kept, so going back from the detail reaches a list and not the
            // player.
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
            // Finds the endpoint and library pair whose vodLibraryKey equals the movie's
            // library_id, and takes the library from it.
            val owner = settings.endpoints.asSequence()
                .flatMap(EndpointPlaylists)
                .firstOrNull { (endpoint, library) ->
                    SettingsNormalizer.vodLibraryKey(
                        endpoint.id,
                        library.id,
                    ) == movie.library_id
                }
                ?.second
            // The settings are patched only when the owning library is not already the active
            // playlist; without a match the active playlist stays.
            if (owner != null && owner.id != settings.lastPlaylistId) {
                settingsRepository.patch(OpenRecentDetailSettings(owner))
            }
            // openDetail runs after the patch, inside this coroutine.
            openDetail(movie)
        }
    }

    fun play(movie: VodStreamEntity, startPositionMs: Long) {
        // The URL is resolved for the active playlist; a failure is written as the error through
        // formatSyncError and the view stays where it was.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                val settings = settingsRepository.load()
                vod.resolveMoviePlayUrl(settings.lastPlaylistId.orEmpty(), movie.stream_id)
            }.onSuccess { url ->
                _state.update {
                    // This Player is built without a canonical id, which goBack uses to return to
                    // this movie's detail.
                    it.copy(
                        view = MoviesView.Player(movie, url, startPositionMs),
                        loading = false,
                    )
                }
                // Recorded only after a URL was resolved, so failed attempts are not added to
                // recently played.
                recordRecentlyPlayed(movie)
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = formatSyncError(e)) }
            }
        }
    }

    fun resume(movie: VodStreamEntity) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val playlistId = settings.lastPlaylistId.orEmpty()
            // Saved progress is looked up by active playlist, library id and stream id together.
            val snap = VodProgress.findMovie(
                settings.vodMovieProgress,
                playlistId,
                movie.library_id,
                movie.stream_id,
            )
            val positionMs = if (snap != null && VodProgress.canResume(
                    snap.positionSeconds,
                    snap.durationSeconds,
                    snap.viewed,
                )
            ) {
                // Seconds are turned into milliseconds, for example 754 s becomes 754 000 ms; a
                // missing or non-resumable entry starts at 0.
                snap.positionSeconds * 1000L
            } else {
                0L
            }
            play(movie, positionMs)
        }
    }

    fun saveProgress(movie: VodStreamEntity, positionMs: Long, durationMs: Long) {
        // Integer division drops the remainder, for example 95 999 ms becomes 95 s; a duration of
        // 0 or less becomes null.
        val positionSec = positionMs / 1000L
        val durationSec = durationMs.takeIf { it > 0 }?.div(1000L)
        val viewed = VodProgress.isViewed(positionSec, durationSec, false)
        // Short positions are not saved unless isViewed already counts the movie as watched.
        if (positionSec < VodProgress.MIN_PROGRESS_SAVE_SECONDS && !viewed) return
        viewModelScope.launch {
            settingsRepository.patch(SaveProgressSettings(movie, positionSec, durationSec))
            // The progress map is rebuilt from freshly loaded settings after the patch.
            _state.update { it.copy(movieProgress = progressMapFor(settingsRepository.load())) }
        }
    }

    fun saveProgressForDownload(
        playlistId: String,
        streamId: Long,
        positionMs: Long,
        durationMs: Long,
    ) {
        val positionSec = positionMs / 1000L
        val durationSec = durationMs.takeIf { it > 0 }?.div(1000L)
        val viewed = VodProgress.isViewed(positionSec, durationSec, false)
        // Same seconds conversion and minimum as saveProgress; the library id must also be found,
        // or nothing is saved.
        if (positionSec < VodProgress.MIN_PROGRESS_SAVE_SECONDS && !viewed) return
        viewModelScope.launch {
            val libraryId = libraryIdForMovie(playlistId, streamId) ?: return@launch
            settingsRepository.patch(
                SaveDownloadProgressSettings(
                    playlistId = playlistId,
                    libraryId = libraryId,
                    streamId = streamId,
                    posSec = positionSec,
                    durSec = durationSec,
                )
            )
            _state.update { it.copy(movieProgress = progressMapFor(settingsRepository.load())) }
        }
    }

    // Looks up the library id from saved progress first, then the loaded movies, then the repository.
    private suspend fun libraryIdForMovie(playlistId: String?, streamId: Long): String? {
        val settings = settingsRepository.load()
        // A null playlist id falls back to the active playlist, or to an empty string when none is
        // selected.
        val pid = playlistId ?: settings.lastPlaylistId.orEmpty()
        settings.vodMovieProgress
            .firstOrNull { it.playlistId == pid && it.streamId == streamId }
            ?.libraryId
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // Loaded movies are matched by stream id alone.
        _state.value.movies.firstOrNull { it.stream_id == streamId }?.library_id?.let { return it }
        vod.movieInPlaylist(pid, streamId)?.library_id?.let { return it }
        return null
    }

    /**
     * Keeps only the active playlist's entries, keyed by stream id; when two entries share a
     * stream id, associateBy keeps the last one.
     */
    private fun progressMapFor(settings: AppSettings) =
        settings.vodMovieProgress
            .filter { it.playlistId == (settings.lastPlaylistId ?: "") }
            .associateBy { it.streamId }

    private fun recordRecentlyPlayed(movie: VodStreamEntity) {
        viewModelScope.launch {
            settingsRepository.patch(RecordRecentlyPlayedSettings(movie))
            // A non-forced reload normally takes the cached path, which adds or refreshes the
            // recently played entry.
            loadCategories()
        }
    }

    fun playWithSubtitles(movie: VodStreamEntity, startPositionMs: Long = 0) {
        // play only launches a coroutine, so the dialog state below is set and the search starts
        // while the URL is still resolving.
        play(movie, startPositionMs)
        _state.update {
            it.copy(
                subtitles = it.subtitles.copy(
                    open = true,
                    query = movie.name,
                    results = emptyList(),
                    error = null,
                ),
            )
        }
        // Searches with the movie name just stored as the query.
        searchSubtitles()
    }

    fun download(movie: VodStreamEntity, onResult: (Result<String>) -> Unit) {
        // When the license check fails the method returns without calling onResult.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        val repo = downloads
        if (repo == null) {
            // Without a download repository the failure is reported at once, with no coroutine.
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                val settings = settingsRepository.load()
                // The active playlist id is passed as it is and may be null.
                repo.enqueueMovie(
                    playlistId = settings.lastPlaylistId,
                    streamId = movie.stream_id,
                    movieName = movie.name,
                    posterUrl = movie.stream_icon,
                    containerExtension = movie.container_extension,
                )
            }
            // onResult is called exactly once from the coroutine, with success or with the
            // exception thrown by load or enqueue.
            result.onSuccess { onResult(Result.success("Download started: ${movie.name}")) }
            result.onFailure { onResult(Result.failure(it)) }
        }
    }

    fun buildPlaylistItem(movie: VodStreamEntity, onReady: (UserPlaylistItem) -> Unit) {
        viewModelScope.launch {
            // The item records the active playlist, or an empty string when none is selected, and
            // is stamped with the current time.
            val settings = settingsRepository.load()
            val pid = settings.lastPlaylistId.orEmpty()
            onReady(
                UserPlaylistItem(
                    kind = "movie",
                    playlistId = pid,
                    libraryId = movie.library_id,
                    itemId = movie.stream_id,
                    name = movie.name,
                    icon = movie.stream_icon,
                    categoryId = movie.category_id,
                    addedAtUtc = System.currentTimeMillis(),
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
                        // A media-server player has a canonical id and returns to listParent,
                        // which playIntegration set to the view playback started from; an Xtream
                        // player returns to its movie's detail.
                        _state.value.listParent
                    } else {
                        MoviesView.Detail(current.movie)
                    }
                is MoviesView.Detail -> _state.value.listParent
                is MoviesView.Grid -> MoviesView.Categories
                is MoviesView.UserPlaylistView -> MoviesView.Categories
                is MoviesView.IntegrationDetail -> _state.value.listParent
                is MoviesView.IntegrationLibrary -> MoviesView.Categories
                // Back on the category screen stays there.
                MoviesView.Categories -> MoviesView.Categories
            }
        _state.update {
            it.copy(
                view = next,
                movies = if (next is MoviesView.Categories) emptyList() else it.movies,
                // Back on a media-server detail, its library is the parent again, as before playback.
                listParent = if (next is MoviesView.IntegrationDetail) next.library else it.listParent,
            )
        }
        // A non-forced reload, usually the cached path, which refreshes icons, progress and
        // recently played.
        if (_state.value.view is MoviesView.Categories) loadCategories()
        // Coming back from a detail to a grid whose movie list is empty reloads its first page.
        if (current is MoviesView.Detail && _state.value.view is MoviesView.Grid && _state.value.movies.isEmpty()) {
            loadPage(0, replace = true)
        }
    }

    /** Re-enter the category-picker view and force a category reload. */
    fun resetToCategories() {
        // Clearing the marker and the preloader's movie cache makes the forced load fetch
        // categories again.
        categoriesLoadedForPlaylistId = null
        categoryPreloader?.invalidateMovies()
        _state.update {
            it.copy(
                view = MoviesView.Categories,
                listParent = MoviesView.Categories,
                error = null,
                movies = emptyList(),
                totalMovies = 0,
            )
        }
        loadCategories(force = true)
    }

    /** Syncs movies for the last used playlist; the outcome is reported through `error`. */
    fun sync() {
        viewModelScope.launch {
            // syncing and a cleared error are shown before the playlist id is read.
            _state.update { it.copy(syncing = true, error = null) }
            val playlistId = settingsRepository.load().lastPlaylistId
            // On failure, syncing ends with the formatted error and the caches are left alone.
            val count = vod.syncMovies(playlistId.orEmpty()).getOrElse { err ->
                _state.update {
                    it.copy(syncing = false, error = formatSyncError(err))
                }
                return@launch
            }
            categoryPreloader?.invalidateMovies()
            categoriesLoadedForPlaylistId = null
            // loadCategories runs in its own coroutine, so the summary below is set without
            // waiting for the reload.
            loadCategories(force = true)
            _state.update {
                it.copy(syncing = false, error = "Synced $count movie(s).")
            }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /** Open the subtitle-picker dialog for the movie currently in the player. */
    fun openSubtitleSearch() {
        // Works only in the player view; earlier results stay in the dialog, unlike
        // playWithSubtitles, which clears them.
        val movie = (state.value.view as? MoviesView.Player)?.movie ?: return
        _state.update {
            it.copy(subtitles = it.subtitles.copy(
                open = true,
                query = movie.name,
                error = null
            ))
        }
    }

    fun closeSubtitleSearch() {
        // The active subtitle and the last results are kept.
        _state.update { it.copy(subtitles = it.subtitles.copy(open = false, error = null)) }
    }

    fun updateSubtitleQuery(q: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(query = q)) }
    }

    fun searchSubtitles() {
        // A failed license check returns without touching the dialog.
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
        val query = _state.value.subtitles.query.trim()
        // A blank query starts no search and sets no error.
        if (query.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(subtitles = it.subtitles.copy(searching = true, error = null)) }
            runCatching { api.search(query) }
                .onSuccess { results ->
                    _state.update { it.copy(subtitles = it.subtitles.copy(searching = false, results = results)) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(subtitles = it.subtitles.copy(
                            searching = false,
                            error = err.message ?: "Subtitle search failed"
                        ))
                    }
                }
        }
    }

    fun pickSubtitle(result: SubtitleSearchResult) {
        // Returns without feedback when the license check fails or no subtitle API was provided.
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) return
        val api = opensubtitlesApi ?: return
        viewModelScope.launch {
            _state.update { it.copy(subtitles = it.subtitles.copy(searching = true, error = null)) }
            runCatching { api.downloadAsVtt(result.id) }
                .onSuccess { vttFile ->
                    _state.update {
                        // The downloaded VTT file is exposed as a file URI, labelled with the
                        // upper-cased language and the release name, and the dialog closes.
                        it.copy(subtitles = it.subtitles.copy(
                            open = false,
                            searching = false,
                            activeUri = vttFile.toURI().toString(),
                            activeLabel = "${result.language.uppercase()} · ${result.release}"
                        ))
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(subtitles = it.subtitles.copy(
                            searching = false,
                            error = err.message ?: "Subtitle download failed"
                        ))
                    }
                }
        }
    }

    fun clearSubtitle() {
        // Removes the active track only; the dialog and its results are unchanged.
        _state.update { it.copy(subtitles = it.subtitles.copy(activeUri = null, activeLabel = null)) }
    }

    fun openIntegrationLibrary(connectionId: String, libraryId: String, title: String, provider: String) {
        val library = MoviesView.IntegrationLibrary(connectionId, libraryId, title, provider)
        // Old items are cleared and loading is shown; the current search text carries over and is
        // sent to the server.
        _state.update { it.copy(view = library, listParent = library, loading = true, integrationItems = emptyList()) }
        reloadIntegrationLibrary()
    }

    fun openIntegrationDetail(item: MediaCatalogItem) {
        // Only reachable from a library view; the detail keeps its library so going back returns
        // to it.
        val library = _state.value.view as? MoviesView.IntegrationLibrary ?: return
        _state.update { it.copy(view = MoviesView.IntegrationDetail(library, item), listParent = library, error = null) }
    }

    fun playIntegration(item: MediaCatalogItem, fromStart: Boolean = false) {
        // The library comes from the current view, a detail's library, or listParent; without one
        // nothing plays.
        val library = when (val view = _state.value.view) {
            is MoviesView.IntegrationLibrary -> view
            is MoviesView.IntegrationDetail -> view.library
            else -> _state.value.listParent as? MoviesView.IntegrationLibrary
        } ?: return
        // Captured before the launch, so the player goes back to the library or detail that
        // playback started from.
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
                        settingsRepository.load().mediaItemProgress
                            .firstOrNull { it.canonicalId == canonicalId }?.positionMs ?: 0L
                    }
                    // Built from the catalog item, with stream id 0 and the initial URL, so the
                    // Player view has a movie to show.
                    val entity = VodStreamEntity(
                        library.connectionId, 0L, item.name, item.posterUrl, null, item.container,
                        playback.initialUrl,
                    )
                    // Request headers, canonical id and fallback URL travel with the Player view;
                    // a failed playback request only sets the error.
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
        // The dialog opens before playback starts, and the search runs at once with the item name.
        _state.update {
            it.copy(subtitles = it.subtitles.copy(open = true, query = item.name, results = emptyList(), error = null))
        }
        playIntegration(item, fromStart)
        searchSubtitles()
    }

    fun downloadIntegration(item: MediaCatalogItem, onResult: (Result<String>) -> Unit) {
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        // Each early failure below calls onResult once and returns.
        val dl = downloads ?: run {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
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
                    runCatching {
                        // The direct URL is queued under the movie kind and the movies folder
                        // name, with the item's poster and container.
                        dl.enqueueDirect(item.name, directUrl, item.posterUrl, item.container, "movie", "movies")
                    }
                        .onSuccess { onResult(Result.success("Download started: ${item.name}")) }
                        .onFailure { onResult(Result.failure(it)) }
                }
                .onFailure { onResult(Result.failure(it)) }
        }
    }

    /** Switches the player to its fallback URL when it has one that differs from the current URL.
     *  Returns true if the fallback was used. */
    fun useIntegrationFallback(): Boolean {
        // Only one switch is possible: once playUrl equals the fallback, later calls return false.
        // The fallback restarts at 0 ms.
        val player = _state.value.view as? MoviesView.Player ?: return false
        val fallback = player.fallbackUrl ?: return false
        if (player.playUrl == fallback) return false
        _state.update { it.copy(view = player.copy(playUrl = fallback, startPositionMs = 0L)) }
        return true
    }

    fun saveIntegrationProgress(canonicalId: String, positionMs: Long, durationMs: Long) {
        // A blank id or a position under 5 000 ms is not saved.
        if (canonicalId.isBlank() || positionMs < 5_000L) return
        viewModelScope.launch {
            val progress = MediaItemProgress(
                canonicalId = canonicalId,
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAtUtc = System.currentTimeMillis(),
            )
            mediaServers.saveProgress(progress)
            // The in-memory map replaces this item's entry without reading settings again.
            _state.update {
                it.copy(
                    integrationProgress = it.integrationProgress + (
                        canonicalId to MediaItemProgress(
                            canonicalId = canonicalId,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            updatedAtUtc = System.currentTimeMillis(),
                        )
                    ),
                )
            }
        }
    }

    fun toggleIntegrationFavourite(item: MediaCatalogItem) {
        // The library is taken from the view or from listParent, so this also works from the
        // item's detail.
        val parent = _state.value.view as? MoviesView.IntegrationLibrary
            ?: _state.value.listParent as? MoviesView.IntegrationLibrary
            ?: return
        viewModelScope.launch {
            val favourite = MediaFavourite(
                canonicalId = MediaServerSettings.canonicalId(
                    parent.provider,
                    parent.connectionId,
                    parent.libraryId,
                    item.remoteId,
                ),
                name = item.name,
                posterUrl = item.posterUrl,
                kind = "movie",
                connectionId = parent.connectionId,
                libraryId = parent.libraryId,
                remoteId = item.remoteId,
            )
            mediaServers.toggleFavourite(favourite)
            // A forced reload rebuilds integrationGroups, which are built from the saved
            // favourites.
            loadCategories(force = true)
        }
    }

    private fun reloadIntegrationLibrary() {
        // Shares loadJob and requestSeq with loadPage, so opening a library cancels a pending grid
        // load, and the other way round.
        val view = _state.value.view as? MoviesView.IntegrationLibrary ?: return
        loadJob?.cancel()
        val token = ++requestSeq
        loadJob = viewModelScope.launch {
            // loading is not set here; openIntegrationLibrary sets it. Results are sorted by the
            // current sort before they are stored.
            runCatching { mediaServers.items(view.connectionId, view.libraryId, "movie", _state.value.search) }
                .onSuccess { movies ->
                    if (token != requestSeq) return@onSuccess
                    _state.update {
                        it.copy(
                            loading = false,
                            integrationItems = MediaServerSettings.sortCatalog(movies, it.sort),
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // As in loadPage, only the newest request shows its error.
                    if (token == requestSeq) {
                        _state.update { it.copy(loading = false, error = error.message) }
                    }
                }
        }
    }

    /**
     * Other errors without a message are labelled with their class name, so the text is never left
     * empty.
     */
    private fun formatSyncError(error: Throwable): String = when (error) {
        is XtreamException -> "Sync failed — ${error.message}"
        else -> "Sync failed — ${error.message ?: error::class.java.simpleName}"
    }
}
