/*
 * Drives the series screens: a category list, a paged grid, a series detail with episodes, a
 * player, user playlists and media-server libraries and episode lists. All of it is held in one
 * immutable SeriesUiState published through a StateFlow. Public actions switch the view in that
 * state, then start coroutines in viewModelScope that read settings, query VodRepository or
 * MediaServerRepository, and copy the results back with update. Grid and media-server list loads
 * share loadJob and the requestSeq counter, so a newer request cancels the older one and late
 * results are dropped. listParent records which list a detail or player returns to in goBack,
 * while progress, recents and group icons are kept through settings patches.
 */
package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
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
import com.ralrelor.tv.core.settings.VodEpisodeProgressSnapshot
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.subtitles.SubtitleSearchResult
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.vod.VodSort
import com.ralrelor.tv.core.xtream.VodRepository
import com.ralrelor.tv.core.xtream.XtreamException
import com.ralrelor.tv.ui.live.PlaylistOption
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.collections.emptyList
import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The three nullable collaborators default to null. Each feature that needs one checks for it. The
 * preloader is skipped through safe calls, and subtitle search and downloads report a message or
 * failure. pickSubtitle returns silently instead.
 */
@HiltViewModel
class VodSeriesViewModel @Inject constructor(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    /** Optional subtitles lookup. */
    private val opensubtitlesApi: OpenSubtitlesApi? = null,
    /** Optional downloads repository. */
    private val downloads: DownloadRepository? = null,
    /** Optional category preloader. */
    private val categoryPreloader: VodCategoryPreloader? = null,
    private val mediaServers: com.ralrelor.tv.core.mediaserver.MediaServerRepository,
) : ViewModel() {

    /**
     * Changes go through update, or compareAndSet in saveProgressForDownload, so a coroutine
     * copying the state never overwrites a change another coroutine made in between.
     */
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    /**
     * Last-loaded playlist id for which the category list
     * was already populated.
     */
    private var categoriesLoadedForPlaylistId: String? = null

    /**
     * Handle of the latest grid or media-server list load. loadPage and reloadIntegrationSeries
     * cancel it before starting a new one, so only the newest of them keeps running.
     */
    private var loadJob: Job? = null

    /** Monotonic request sequence. */
    private var requestSeq: Int = 0

    /**
     * Pending debounced search from setSearch. openCategory, openPlaylistCategory and setSort
     * cancel it so it cannot replace their own load, and loadNextPage refuses to page while it is
     * still active.
     */
    private var searchDebounceJob: Job? = null

    /** Per-account auto-sync state. */
    private val autoSyncByAccount = HashMap<String, AutoSyncRecord>()

    init {
        // Records when the view model is created, for performance timing.
        PerfLog.event("VodSeriesViewModel.init")
    }

    private companion object {
        private const val SEARCH_DEBOUNCE_MS = 250L
        /**
         * Cooldown for automatic syncs of one playlist whose credentials have not changed: one
         * minute.
         */
        private const val AUTO_SYNC_THROTTLE_MS = 60_000L
        // Virtual category that lists the recently played series.
        const val RECENTLY_PLAYED_CATEGORY_ID = -1000003L
    }

    /**
     * Per playlist id, holds the credential fingerprint used and the wall-clock time of the last
     * automatic sync. maybeAutoSyncEmptyAccount compares both before it syncs again. The map lives
     * only as long as this view model.
     */
    private data class AutoSyncRecord(
        val credentialsFingerprint: String,
        val lastAttemptUtc: Long
    )

    /**
     * Load the series-category list. Unless [force] is set, a list already loaded for
     * the active playlist is kept and only its derived state (recent-first order,
     * providers, icons) is refreshed.
     */
    fun loadCategories(force: Boolean = false) {
        /**
         * Stopwatch for the whole load. Each outcome (cached, loaded, failed) stops it with a
         * label describing what happened.
         */
        val sw = PerfLog.start("VodSeriesViewModel.loadCategories")
        viewModelScope.launch {
            // Settings, icon, preloader and repository work all run inside runCatching, so a throw
            // from any of them ends in onFailure, which clears the loading flag and sets the
            // error.
            runCatching {
                var s = settingsRepository.load()
                val activePlaylistId = s.lastPlaylistId
                // Ids of every enabled playlist across all endpoints. The same set drives icon
                // generation and the icon index used on the cached path.
                val enabledPlaylists = s.endpoints
                    .flatMap { ep -> ep.playlists.filter { it.enabled }.map { it.id } }
                // Make sure group icons exist for every enabled playlist; re-read the
                // settings if any of them changed.
                var iconsChanged = false
                for (playlistId in enabledPlaylists) {
                    // The loop visits every playlist even after one reports a change, so each one
                    // gets its icons ensured.
                    if (vod.ensureGroupIcons("series", playlistId)) iconsChanged = true
                }
                // Without this reload, GroupIcons.indexFor would read the copy loaded before the
                // icons were written.
                if (iconsChanged) s = settingsRepository.load()
                val groupIcons = GroupIcons.indexFor(s, enabledPlaylists, "series")
                // Categories currently shown, without the synthetic recently-played row.
                val cachedAtStart = _state.value.categories
                    .filter { it.category_id != RECENTLY_PLAYED_CATEGORY_ID }
                // Don't re-pull the list when it's already showing.
                if (!force && cachedAtStart.isNotEmpty() &&
                    categoriesLoadedForPlaylistId == activePlaylistId
                ) {
                    // The cached path still rebuilds the recently-played row from the current
                    // settings. A newly played series therefore shows up without refetching.
                    // playlists, categoriesByPlaylist and categoryCountsByPlaylist keep their
                    // earlier values.
                    _state.update {
                        it.copy(
                            loading = false,
                            categories = withRecentlyPlayedFirst(s, cachedAtStart),
                            integrationGroups = MediaServerSettings.browse(
                                s.mediaServers, s.mediaFavourites, "series"
                            ),
                            groupIconsByPlaylist = groupIcons,
                            activeGroupIcons = groupIcons[activePlaylistId] ?: emptyMap(),
                        )
                    }
                    sw.stop("cached cats=${cachedAtStart.size}")
                    // Returns before any preloader or database access, and never triggers the
                    // automatic sync.
                    return@launch
                }
                // Only flip the loading flag when there's nothing on screen.
                if (cachedAtStart.isEmpty()) {
                    // When a list is already visible, it stays on screen with no spinner and the
                    // previous error is kept.
                    _state.update { it.copy(loading = true, error = null) }
                }
                // Prefer the preloader's cached list (and publish it so later mode
                // activations reuse it); only hit the DB if nothing was cached.
                val warm = categoryPreloader?.cachedSeriesFor(activePlaylistId)
                    ?: vod.listSeriesCategories(activePlaylistId.orEmpty())
                // Published whichever source supplied the list. A list that came from the
                // preloader is simply handed back to it.
                categoryPreloader?.publishSeries(activePlaylistId, warm)
                // Categories of every enabled playlist.
                val allWithId = s.endpoints.flatMap { ep ->
                    ep.playlists.filter { it.enabled }.map { PlaylistOption.from(ep, it) }
                }
                // One category query per enabled playlist, run one after another. Unlike the
                // counts below, a throw here aborts the whole load into onFailure.
                val playlistCategories = allWithId.associate { option ->
                    option.playlistId to vod.listSeriesCategories(option.playlistId)
                }
                // Per-(playlist, category) item counts; a playlist that fails gets an empty map.
                val playlistCounts = allWithId.associate { option ->
                    option.playlistId to runCatching {
                        // Counts are fetched per playlist. A throwing playlist maps to an empty
                        // count map, so one bad playlist doesn't fail the screen.
                        vod.seriesCountsByCategory(option.playlistId)
                    }.getOrDefault(emptyMap())
                }
                // Nested Triples carry the five results out of runCatching. onSuccess destructures
                // them again.
                Triple(s, warm, Triple(allWithId, playlistCategories, playlistCounts))
            }.onSuccess { (s, warm, browse) ->
                val (allWithId, playlistCategories, playlistCounts) = browse
                // Indexed over the playlist ids of allWithId, which are the same enabled playlists
                // as before, so every browsable playlist gets its icons.
                val groupIcons = GroupIcons.indexFor(s, allWithId.map { it.playlistId }, "series")
                // Set only on success. It lets the next unforced call take the cached path for the
                // same active playlist.
                categoriesLoadedForPlaylistId = s.lastPlaylistId
                _state.update {
                    it.copy(
                        loading = false,
                        categories = withRecentlyPlayedFirst(s, warm),
                        // Media servers that offer series browsing.
                        integrationGroups = MediaServerSettings.browse(
                            s.mediaServers, s.mediaFavourites, "series"
                        ),
                        playlists = allWithId,
                        categoriesByPlaylist = playlistCategories,
                        groupIconsByPlaylist = groupIcons,
                        activeGroupIcons = groupIcons[s.lastPlaylistId] ?: emptyMap(),
                        categoryCountsByPlaylist = playlistCounts,
                    )
                }
                // The automatic sync runs only from this full path, and only when the active
                // playlist yielded no categories at all.
                sw.stop("cats=${warm.size}")
                // Empty library → try an automatic sync.
                if (warm.isEmpty()) maybeAutoSyncEmptyAccount(s)
            }.onFailure { t ->
                _state.update { it.copy(loading = false, error = t.message) }
                // On failure, any categories already on screen stay. Only the loading flag and the
                // error message change.
                sw.stop("error=${t.message}")
            }
        }
    }

    /**
     * Acts on the active playlist. With no active playlist nothing happens. The three-argument
     * overload then starts its own coroutine.
     */
    fun setGroupIcon(categoryId: Long, icon: String) {
        viewModelScope.launch {
            val ps = settingsRepository.load().lastPlaylistId ?: return@launch
            setGroupIcon(ps, categoryId, icon)
        }
    }

    /**
     * Same lookup of the active playlist as setGroupIcon. With none active, the reset is skipped.
     */
    fun resetGroupIcon(categoryId: Long) {
        viewModelScope.launch {
            val ps = settingsRepository.load().lastPlaylistId ?: return@launch
            resetGroupIcon(ps, categoryId)
        }
    }

    fun setGroupIcon(playlistId: String, categoryId: Long, icon: String) {
        viewModelScope.launch {
            // The patch is awaited before republishing, so the index is built from settings that
            // already contain the new icon.
            settingsRepository.patch(SetGroupIconSettingsUpdate(playlistId, categoryId, icon))
            publishGroupIcons()
        }
    }

    fun resetGroupIcon(playlistId: String, categoryId: Long) {
        viewModelScope.launch {
            // The category name passed to the reset comes from that playlist's own category list
            // first, then from the categories currently shown, and is otherwise an empty string.
            val cats = _state.value.categoriesByPlaylist[playlistId].orEmpty()
            val categoryName = cats.firstOrNull { it.category_id == categoryId }?.category_name
                ?: _state.value.categories.firstOrNull { it.category_id == categoryId }?.category_name.orEmpty()
            settingsRepository.patch(ResetGroupIconSettingsUpdate(playlistId, categoryId, categoryName))
            publishGroupIcons()
        }
    }

    private suspend fun publishGroupIcons() {
        val settings = settingsRepository.load()
        // Uses the playlists from the last full category load. Before such a load it falls back to
        // the active playlist alone, and with no active playlist the index is built for none.
        val pids = _state.value.playlists.map { it.playlistId }.ifEmpty { listOfNotNull(settings.lastPlaylistId) }
        val iconsByPlaylist = GroupIcons.indexFor(settings, pids, "series")
        _state.update {
            it.copy(
                groupIconsByPlaylist = iconsByPlaylist,
                activeGroupIcons = iconsByPlaylist[settings.lastPlaylistId].orEmpty(),
            )
        }
    }

    // Syncs the current account again only when its credentials changed or the cooldown has passed.
    private fun maybeAutoSyncEmptyAccount(settings: AppSettings) {
        // A null id and an empty id both end here. An id that SettingsNormalizer cannot match to
        // an account also ends the call.
        val pid = settings.lastPlaylistId ?: ""
        if (pid.isEmpty()) return
        val (endpoint, account) = SettingsNormalizer.findAccount(settings, pid) ?: return
        // The fingerprint joins portal, username and password with "|", so editing any of them
        // allows an immediate retry. Example: after an attempt at 1,000,000 ms with the same
        // fingerprint, a call at 1,030,000 returns and a call at 1,061,000 syncs.
        val fp = "${endpoint.portalUrl}|${account.username}|${account.password}"
        val now = System.currentTimeMillis()
        val last = autoSyncByAccount[pid]
        if (last != null && last.credentialsFingerprint == fp &&
            now - last.lastAttemptUtc < AUTO_SYNC_THROTTLE_MS
        ) {
            return
        }
        // The record is written before sync starts, so further empty loads during that sync fall
        // within the cooldown.
        autoSyncByAccount[pid] = AutoSyncRecord(fp, now)
        sync()
    }

    fun openCategory(category: SeriesCategoryEntity?) {
        // The search text is kept, unlike in openPlaylistCategory, so the grid opens already
        // filtered by it.
        searchDebounceJob?.cancel()
        _state.update {
            val grid = SeriesView.Grid(category)
            // Setting listParent to this grid makes goBack from a series detail return here.
            it.copy(view = grid, listParent = grid, page = 0)
        }
        // loadPage reads the view from state, so the update above has to come first. A null
        // category is passed through as a null category id.
        loadPage(0, replace = true)
    }

    fun openPlaylistCategory(playlistId: String, category: SeriesCategoryEntity?) {
        searchDebounceJob?.cancel()
        viewModelScope.launch {
            // Awaited before loading, because loadPage reads lastPlaylistId from settings and
            // would otherwise query the previous playlist.
            settingsRepository.patch(PlaylistIdSettingsUpdate(playlistId))
            val grid = SeriesView.Grid(category)
            _state.update {
                it.copy(
                    view = grid,
                    listParent = grid,
                    page = 0,
                    search = "",
                )
            }
            loadPage(0, replace = true)
        }
    }

    private fun withRecentlyPlayedFirst(
        settings: AppSettings,
        cats: List<SeriesCategoryEntity>,
    ): List<SeriesCategoryEntity> {
        if (settings.recentSeries.isEmpty()) return cats
        // The synthetic row appears only while settings hold recent series. loadPage recognises it
        // by RECENTLY_PLAYED_CATEGORY_ID, and loadCategories strips it before comparing cached
        // lists.
        val recentCat = SeriesCategoryEntity(
            "",
            RECENTLY_PLAYED_CATEGORY_ID,
            "Recently Played",
            Int.MIN_VALUE,
        )
        return listOf(recentCat) + cats
    }

    private suspend fun resolveRecentlyPlayedSeries(
        settings: AppSettings,
    ): List<SeriesItemEntity> {
        // Avoids a repository call when there is nothing recent.
        if (settings.recentSeries.isEmpty()) return emptyList()
        // Looked up by (libraryId, streamId) pairs, so a series from any playlist's library can be
        // resolved.
        return vod.getSeriesByLibrary(
            settings.recentSeries.map { it.libraryId to it.streamId },
        )
    }

    fun loadRecentSeries(limit: Int, onReady: (List<SeriesItemEntity>) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // The limit is applied after all recent series are resolved. onReady is invoked from
            // the viewModelScope coroutine.
            onReady(resolveRecentlyPlayedSeries(settings).take(limit))
        }
    }

    fun openUserPlaylist(playlistId: String, playlistName: String) {
        // No load starts here, and a stale error is cleared on entry.
        _state.update {
            // The same view object fills both view and listParent.
            val view = SeriesView.UserPlaylistView(playlistId, playlistName)
            it.copy(
                view = view,
                listParent = view,
                error = null,
            )
        }
    }

    fun seriesById(libraryId: String, seriesId: Long, onReady: (SeriesItemEntity?) -> Unit) {
        viewModelScope.launch {
            // A series that isn't found reaches onReady as null.
            val entity = vod.getSeriesByLibrary(libraryId, seriesId)
            onReady(entity)
        }
    }

    fun setSearch(query: String) {
        // Trimmed so leading or trailing spaces don't trigger a different query. page and search
        // change at once, while results reload only after the delay.
        val trimmed = query.trim()
        _state.update { it.copy(page = 0, search = trimmed) }
        // Each call cancels the previous timer, so only the last keystroke within 250 ms loads.
        // Typing at 0 and 100 ms gives a single load at about 350 ms.
        searchDebounceJob?.cancel()
        // Debounce typing before reloading results
        searchDebounceJob = viewModelScope.launch {
            delay(250L)
            // The view is checked when the timer fires, not when the text was typed.
            if (_state.value.view is SeriesView.IntegrationLibrary) {
                reloadIntegrationSeries()
            } else {
                loadPage(0, true)
            }
        }
    }

    fun setSort(sort: VodSort) {
        // Picking the sort already in use does nothing, so no reload happens.
        if (_state.value.sort != sort) {
            searchDebounceJob?.cancel()
            val integration = _state.value.view is SeriesView.IntegrationLibrary
            _state.update { current ->
                // Integration items are sorted locally; other views reload sorted from the repository
                val items: List<MediaCatalogItem> = if (integration) {
                    // Media-server items are already in memory, so they are re-sorted in place and
                    // no request is made.
                    MediaServerSettings.sortCatalog(current.integrationItems, sort)
                } else {
                    // Other views keep integrationItems as they are. Their rows come from the
                    // reload below.
                    current.integrationItems
                }
                current.copy(
                    integrationItems = items,
                    page = 0,
                    sort = sort,
                )
            }
            if (!integration) {
                // loadPage itself returns unless the view is a Grid, so on a detail or playlist
                // view only the stored sort changes.
                loadPage(0, true)
            }
        }
    }

    fun loadNextPage() {
        val current = _state.value
        // No paging while a load runs or once every row is in. With 60 of 60 loaded, or 0 items
        // and a total of 0, nothing is requested.
        if (current.loading || current.items.size >= current.totalItems) return
        // While a debounced search is pending, the next page would belong to the old query.
        if (searchDebounceJob?.isActive == true) return
        loadPage(current.page + 1, false)
    }

    /**
     * Loads one page of series and merges it into state.
     *
     * [replace]=true replaces the grid items; false appends the page. A monotonic
     * [requestSeq] drops the results of superseded requests.
     */
    private fun loadPage(page: Int, replace: Boolean) {
        val view = _state.value.view
        // Only grids are paged. Other views return without touching loading or error.
        if (view !is SeriesView.Grid) {
            return
        }
        loadJob?.cancel()
        // The sequence number is captured before launching. Results carry it, and both outcome
        // handlers compare it with requestSeq so a newer call wins.
        val seq = ++requestSeq
        loadJob = viewModelScope.launch {
            // Set inside the coroutine, so a cancelled predecessor that has not yet finished
            // cannot leave the flag cleared.
            _state.update { it.copy(loading = true, error = null) }
            val result = runCatching {
                val settings = settingsRepository.load()
                val playlistId = settings.lastPlaylistId
                // The recently-played row is filtered and sorted in memory. page is ignored and
                // total equals the number of matches, so loadNextPage finds nothing further to
                // request.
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
                    // search and sort are read from state at this moment, so a later change is
                    // picked up only by the next load.
                    val items = vod.listSeries(playlistId.orEmpty(), categoryId, search, page, _state.value.pageSize, sort)
                    // Counted with the same playlist, category and search as the page, giving the
                    // totalItems that loadNextPage compares against.
                    val total = vod.countSeries(playlistId.orEmpty(), categoryId, _state.value.search)
                    items to total
                }
            }
            result.onSuccess { (list, total) ->
                if (seq != requestSeq) return@onSuccess
                // Appending deduplicates by (library_id, series_id). A 30-row page followed by a
                // 30-row page that repeats one pair leaves 59 rows.
                _state.update {
                    it.copy(
                        loading = false,
                        // Keep one row per library/series pair.
                        items = (if (replace) list else it.items + list)
                            .distinctBy { item -> item.library_id to item.series_id },
                        totalItems = total,
                        page = page,
                    )
                }
            }.onFailure {
                // Rethrown so a job cancelled by a newer load ends quietly instead of writing an
                // error.
                if (it is CancellationException) throw it
                // A failure from a superseded request is dropped, leaving the newer request's
                // loading state untouched.
                if (seq != requestSeq) return@onFailure
                _state.update { s -> s.copy(loading = false, error = it.message) }
            }
        }
    }

    private fun sortSeries(rows: List<SeriesItemEntity>, sort: VodSort): List<SeriesItemEntity> =
        when (sort) {
            // PROVIDER keeps the order in which the rows arrived.
            VodSort.PROVIDER -> rows
            VodSort.A_Z -> rows.sortedWith(SeriesNameComparator())
            // RELEASE_DATE and RATING wrap their primary comparator in the ThenBy wrappers named
            // here. A_Z uses SeriesNameComparator alone.
            VodSort.RELEASE_DATE -> rows.sortedWith(
                ThenBySeriesName(ThenByReleaseEpochDay(SeriesReleaseDayComparator())),
            )
            VodSort.RATING -> rows.sortedWith(
                ThenBySeriesName(ThenByRating(SeriesRatingComparator())),
            )
        }

    fun openSeries(series: SeriesItemEntity) {
        // listParent becomes the current view only when that view is a Grid or UserPlaylistView.
        // From other views, such as the player, the earlier parent stays. Episodes and progress
        // are emptied so the previous series never shows under this one.
        _state.update {
            it.copy(
                view = SeriesView.Detail(series),
                listParent = if (it.view is SeriesView.Grid || it.view is SeriesView.UserPlaylistView) it.view else it.listParent,
                loadingEpisodes = true,
                episodes = emptyList(),
                episodeProgress = emptyMap(),
            )
        }
        viewModelScope.launch {
            val result = runCatching {
                val settings = settingsRepository.load()
                // Episodes are listed under the active playlist, which openRecentSeries switches
                // beforehand when needed.
                val episodes = vod.listEpisodes(settings.lastPlaylistId.orEmpty(), series.series_id)
                // Progress is read from the same settings snapshot as the playlist id, so both
                // refer to one playlist.
                episodes to episodeProgressFor(settings, series)
            }
            result
                .onSuccess { (episodes, progress) ->
                    _state.update { it.copy(loadingEpisodes = false, episodes = episodes, episodeProgress = progress) }
                }
                .onFailure { error ->
                    _state.update { it.copy(loadingEpisodes = false, error = formatSyncError(error)) }
                }
        }
    }

    /**
     * Keeps progress entries matching the active playlist, library and series, keyed by episode
     * id. If two entries share an episode id, associateBy keeps the later one.
     */
    private fun episodeProgressFor(settings: AppSettings, series: SeriesItemEntity): Map<Long, VodEpisodeProgressSnapshot> {
        val playlistId = settings.lastPlaylistId.orEmpty()
        return settings.vodEpisodeProgress
            .filter {
                it.playlistId == playlistId &&
                    it.libraryId == series.library_id &&
                    it.seriesId == series.series_id
            }
            .associateBy { it.episodeId }
    }

    fun openRecentSeries(series: SeriesItemEntity) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Find the playlist whose VOD library holds this series.
            val owner = settings.endpoints
                .asSequence()
                .flatMap(RecentPlaylistPairs)
                .firstOrNull { (endpoint, playlist) ->
                    SettingsNormalizer.vodLibraryKey(endpoint.id, playlist.id) == series.library_id
                }
                ?.second

            // The active playlist is switched only when an owner is found and differs from it.
            // Otherwise the series opens under the current playlist.
            if (owner != null && owner.id != settings.lastPlaylistId) {
                settingsRepository.patch(RecentSeriesSettingsUpdate(owner))
            }
            // Runs after the awaited patch, so openSeries lists episodes under the owning
            // playlist.
            openSeries(series)
        }
    }

    fun playEpisode(series: SeriesItemEntity, episode: SeriesEpisodeEntity, forceFromStart: Boolean = false) {
        viewModelScope.launch {
            // The loading flag covers URL resolution. Both outcomes clear it again.
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                val settings = settingsRepository.load()
                val playlistId = settings.lastPlaylistId
                // Resolution and the progress lookup use the same settings snapshot.
                val playUrl = vod.resolveEpisodePlayUrl(playlistId.orEmpty(), episode.episode_id)
                val progress = VodProgress.findEpisode(
                    settings.vodEpisodeProgress,
                    playlistId.orEmpty(),
                    series.library_id,
                    series.series_id,
                    episode.episode_id,
                )
                // Resumes only when not forced from the start and VodProgress.canResume accepts
                // the saved values. A saved position of 754 s starts at 754,000 ms, otherwise at
                // 0.
                val resumeMs = if (
                    !forceFromStart && progress != null &&
                    VodProgress.canResume(progress.positionSeconds, progress.durationSeconds, progress.viewed)
                ) {
                    progress.positionSeconds * 1000L
                } else {
                    0L
                }
                playUrl to resumeMs
            }
                .onSuccess { (url, resumeMs) ->
                    _state.update {
                        it.copy(
                            view = SeriesView.Player(
                                series = series,
                                episode = episode,
                                playUrl = url,
                                startPositionMs = resumeMs,
                            ),
                            loading = false,
                            subtitles = it.subtitles.copy(activeUri = null, activeLabel = null),
                        )
                    }
                    // Recorded only after the URL resolved, so failed attempts never reach the
                    // recent list.
                    recordRecentlyPlayed(series)
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = formatSyncError(e)) }
                }
        }
    }

    fun saveEpisodeProgress(series: SeriesItemEntity, episode: SeriesEpisodeEntity, positionMs: Long, durationMs: Long) {
        // Integer division, so 59,999 ms becomes 59 s. A duration of 0 or less is stored as
        // unknown (null).
        val positionSec = positionMs / 1000L
        val durationSec = if (durationMs > 0L) durationMs / 1000L else null
        val isViewed = VodProgress.isViewed(positionSec, durationSec, false)
        // Positions below the minimum are skipped unless they already count as viewed.
        if (positionSec < VodProgress.MIN_PROGRESS_SAVE_SECONDS && !isViewed) return
        viewModelScope.launch {
            // Replace any earlier entry for the same episode.
            settingsRepository.patch(SaveEpisodeProgressSettingsUpdate(series, episode, positionSec, durationSec))
            // After the awaited patch, the on-screen progress map is rebuilt from freshly loaded
            // settings.
            _state.update { current ->
                val settings = settingsRepository.load()
                current.copy(
                    episodeProgress = episodeProgressFor(settings, series),
                )
            }
        }
    }

    // -----------------------------------------------------------------------
    // Episode progress persistence
    // -----------------------------------------------------------------------

    // Persists the playback position of an episode and, if that series is on
    // screen, refreshes the in-memory progress map from the saved settings.
    fun saveProgressForDownload(
        playlistId: String,
        seriesId: Long,
        episodeId: Long,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Same conversion as saveEpisodeProgress: whole seconds, with a non-positive duration as
        // null.
        val posSec = positionMs / 1000L
        val durSec = if (durationMs > 0) durationMs / 1000L else null
        val isViewed = VodProgress.isViewed(positionSeconds = posSec, durationSeconds = durSec, false)
        // Don't overwrite a real position with a near-zero one, unless the
        // episode already counts as viewed.
        if (posSec < VodProgress.MIN_PROGRESS_SAVE_SECONDS && !isViewed) return
        viewModelScope.launch {
            // Progress is keyed by the library id; without one there is nothing to save.
            val libraryId = libraryIdForEpisode(playlistId, seriesId, episodeId) ?: return@launch
            settingsRepository.patch { settings ->
                SaveDownloadProgressSettingsUpdate(playlistId, libraryId, seriesId, episodeId, posSec, durSec)(settings)
            }
            // The map is refreshed only while a Detail or Player view shows the same series_id.
            // The library is not compared.
            val relevantSeries = (_state.value.view as? SeriesView.Detail)?.series
                ?: (_state.value.view as? SeriesView.Player)?.series
            if (relevantSeries == null || relevantSeries.series_id != seriesId) return@launch
            // Rebuild the episode progress map from the persisted settings.
            while (true) {
                val oldState = _state.value
                val settings = settingsRepository.load()
                val newProgress = episodeProgressFor(settings, relevantSeries)
                val newState = oldState.copy(episodeProgress = newProgress)
                if (_state.compareAndSet(oldState, newState)) break
            }
        }
    }

    // Looks the library id up in the saved progress first, then in the loaded
    // episodes, and finally in the playlist's episode data.
    private suspend fun libraryIdForEpisode(
        playlistId: String?,
        seriesId: Long,
        episodeId: Long,
    ): String? {
        val settings = settingsRepository.load()
        // A null playlist id falls back to the active one, and to an empty string when none is
        // active.
        val pid = playlistId ?: settings.lastPlaylistId.orEmpty()
        // Saved progress entries whose library id is blank are skipped, so the next source is
        // tried.
        val resolved =
            settings.vodEpisodeProgress
                .find { it.playlistId == pid && it.seriesId == seriesId && it.episodeId == episodeId }
                ?.libraryId
                ?.takeIf { it.isNotBlank() }
        if (resolved != null) return resolved
        // Loaded episodes are matched by episode_id alone.
        _state.value.episodes
            .find { it.episode_id == episodeId }
            ?.library_id
            ?.let { return it }
        // The final lookup may also return null, and the caller then saves nothing.
        return vod.episodeInPlaylist(pid, episodeId)?.library_id
    }

    // Starts playback and opens the subtitle search for the episode at the same
    // time, reusing the movie subtitle state.
    fun playEpisodeWithSubtitles(
        series: SeriesItemEntity,
        episode: SeriesEpisodeEntity,
    ) {
        // playEpisode's success path only resets the active track. The panel opened just below
        // therefore stays open while the URL resolves.
        playEpisode(series, episode)
        _state.update {
            it.copy(
                subtitles =
                    it.subtitles.copy(
                        open = true,
                        query = subtitleQueryFor(series, episode),
                        results = emptyList(),
                        error = null,
                    ),
            )
        }
        searchSubtitles()
    }

    private fun subtitleQueryFor(
        series: SeriesItemEntity,
        episode: SeriesEpisodeEntity,
    ): String = series.name + " S%02dE%02d".format(episode.season_number, episode.episode_num)

    fun closeSubtitleSearch() {
        // Query and results stay in state. openSubtitleSearch replaces both on the next open.
        _state.update {
            it.copy(
                subtitles =
                    it.subtitles.copy(
                        open = false,
                        error = null,
                    ),
            )
        }
    }

    fun updateSubtitleQuery(q: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(query = q)) }
    }

    fun searchSubtitles() {
        // When the license check fails, nothing in state changes here.
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) return
        // Without a subtitle API, a message is shown inside the subtitle panel rather than in the
        // screen error.
        val api = opensubtitlesApi ?: run {
            _state.update {
                it.copy(
                    subtitles = it.subtitles.copy(
                        error = "Subtitle search isn't wired in this build.",
                    ),
                )
            }
            return
        }
        val query = _state.value.subtitles.query.trim()
        // A blank query returns silently, leaving earlier results in place.
        if (query.isEmpty()) return

        viewModelScope.launch {
            // The searching flag is set and cleared around the request. Results replace the old
            // ones only on success.
            _state.update {
                it.copy(subtitles = it.subtitles.copy(searching = true, error = null))
            }
            runCatching { api.search(query) }
                .onSuccess { results ->
                    _state.update {
                        it.copy(subtitles = it.subtitles.copy(searching = false, results = results))
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            subtitles = it.subtitles.copy(
                                searching = false,
                                error = err.message ?: "Subtitle search failed",
                            ),
                        )
                    }
                }
        }
    }

    fun pickSubtitle(result: SubtitleSearchResult) {
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) {
            return
        }
        // Without a subtitle API, picking does nothing and shows no message.
        val api = opensubtitlesApi ?: return
        viewModelScope.launch {
            _state.update { current ->
                current.copy(
                    subtitles = current.subtitles.copy(
                        searching = true, error = null,
                    ),
                )
            }
            // The downloaded file becomes the active track by its file URI. Example label:
            // language "en" and release "Show.S01E03" give "EN · Show.S01E03".
            val download = runCatching { api.downloadAsVtt(result.id) }
            download.onSuccess { file ->
                _state.update { current ->
                    current.copy(
                        subtitles = current.subtitles.copy(
                            open = false,
                            searching = false,
                            activeUri = file.toURI().toString(),
                            activeLabel = "${result.language.uppercase()} · ${result.release}",
                        ),
                    )
                }
            }
            // On failure the panel stays open with the error, and any earlier active track is
            // kept.
            download.onFailure { e ->
                _state.update { current ->
                    current.copy(
                        subtitles = current.subtitles.copy(
                            searching = false,
                            error = e.message ?: "Subtitle download failed",
                        ),
                    )
                }
            }
        }
    }

    fun clearSubtitle() {
        // Drops only the active track. The panel's open state, query and results are unchanged.
        _state.update { current ->
            current.copy(
                subtitles = current.subtitles.copy(
                    activeUri = null, activeLabel = null,
                ),
            )
        }
    }

    private fun recordRecentlyPlayed(series: SeriesItemEntity) {
        viewModelScope.launch {
            // The patch is awaited before the reload. The unforced loadCategories then usually
            // takes the cached path, which rebuilds the recently-played row from the updated
            // settings.
            settingsRepository.patch(RecentlyPlayedSeriesSettingsUpdate(series))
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
            // Without an active playlist, the item carries an empty playlist id.
            val playlistId = current.lastPlaylistId.orEmpty()
            val item = UserPlaylistItem(
                kind = "series",
                playlistId = playlistId,
                libraryId = series.library_id,
                itemId = series.series_id,
                name = series.name,
                icon = series.cover,
                categoryId = series.category_id,
                addedAtUtc = System.currentTimeMillis(),
            )
            onReady(item)
        }
    }

    fun goBack() {
        val current = _state.value

        // From an integration episode list, go back to its library and reload it.
        if (current.view is SeriesView.IntegrationEpisodes) {
            // Leaving an episode list returns to its library with the list emptied and the loading
            // flag set, and the library is then fetched again with the current search.
            _state.update {
                it.copy(
                    view = current.view.library,
                    loading = true,
                    error = null,
                    integrationItems = emptyList(),
                )
            }
            reloadIntegrationSeries()
            return
        }

        // The target view is chosen inside update from the latest state, not from the snapshot
        // taken at entry.
        _state.update { latest ->
            val targetView: SeriesView = when (val view = latest.view) {
                is SeriesView.Detail -> latest.listParent
                // Back from the category list stays on the category list, and the reload below
                // still runs.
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
        // Taken from the snapshot before the update, so it describes the view being left.
        val leavingDetail = current.view is SeriesView.Detail
        val targetView = _state.value.view
        // Any return to categories reloads them. The unforced call usually reuses the cached list.
        if (targetView is SeriesView.Categories) {
            loadCategories()
        }
        // A grid reached from a detail is reloaded only when it holds no rows, for example after
        // resetToCategories emptied them.
        if (leavingDetail && targetView is SeriesView.Grid && _state.value.items.isEmpty()) {
            loadPage(0, true)
        }
    }

    fun resetToCategories() {
        // Clearing both the memo and the preloader cache means the forced reload below reads
        // categories from the repository.
        categoriesLoadedForPlaylistId = null
        categoryPreloader?.invalidateSeries()
        _state.update {
            // The search is cleared too, so the next grid opens unfiltered.
            it.copy(
                view = SeriesView.Categories,
                listParent = SeriesView.Categories,
                error = null,
                items = emptyList(),
                categories = emptyList(),
                page = 0,
                totalItems = 0,
                search = "",
            )
        }
        loadCategories(true)
    }

    fun sync() {
        viewModelScope.launch {
            _state.update { it.copy(syncing = true, error = null) }
            // Only the active playlist is synced, or an empty id when none is active.
            val endpointId = settingsRepository.load().lastPlaylistId
            val result = vod.syncSeries(endpointId.orEmpty())
            result.onSuccess { count ->
                categoryPreloader?.invalidateSeries()
                categoriesLoadedForPlaylistId = null
                loadCategories(true)
                // The success message is shown through the error field. A count of 42 reads
                // "Synced 42 series.".
                _state.update { it.copy(syncing = false, error = "Synced $count series.") }
            }
            result.onFailure { error ->
                _state.update { it.copy(syncing = false, error = formatSyncError(error)) }
            }
        }
    }

    fun downloadEpisode(series: SeriesItemEntity, episode: SeriesEpisodeEntity, onResult: (Result<String>) -> Unit) {
        // When the license check fails, onResult is never called.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        // Without a download repository, the caller gets a failure instead of silence.
        val downloadsRepo = downloads ?: run {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            runCatching {
                val settings = settingsRepository.load()
                val serverId = settings.lastPlaylistId
                downloadsRepo.enqueueEpisode(
                    playlistId = serverId,
                    seriesName = series.name,
                    seriesId = series.series_id,
                    episodeId = episode.episode_id,
                    season = episode.season_number,
                    episodeNum = episode.episode_num,
                    episodeTitle = episode.title,
                    containerExtension = episode.container_extension,
                    posterUrl = series.cover,
                )
            }.onSuccess {
                // Season and episode are not zero-padded here: season 1, episode 3 gives "S1E3".
                onResult(Result.success("Download started: ${series.name} S${episode.season_number}E${episode.episode_num}"))
            }.onFailure {
                onResult(Result.failure(it))
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun openIntegrationLibrary(
        connectionId: String,
        libraryId: String,
        title: String,
        provider: String,
    ) {
        // Library view and list parent are the same object. Old items are cleared and loading is
        // set before the fetch.
        val target = SeriesView.IntegrationLibrary(connectionId, libraryId, title, provider)
        _state.update {
            it.copy(
                view = target,
                listParent = target,
                loading = true,
                integrationItems = emptyList(),
                error = null,
            )
        }
        reloadIntegrationSeries()
    }

    fun openIntegrationSeries(item: MediaCatalogItem) {
        // Only reachable from a library view, because the episode view stores that library for
        // goBack.
        val library = _state.value.view as? SeriesView.IntegrationLibrary ?: return
        val target = SeriesView.IntegrationEpisodes(
            library = library,
            seriesRemoteId = item.remoteId,
            title = item.name,
            overview = item.overview,
            posterUrl = item.posterUrl,
        )
        _state.update {
            it.copy(
                view = target,
                listParent = target,
                loading = true,
                integrationItems = emptyList(),
            )
        }
        viewModelScope.launch {
            runCatching {
                // This request is not tied to loadJob or requestSeq, so the result is written to
                // whichever view is showing when it arrives.
                mediaServers.episodes(library.connectionId, item.remoteId)
            }.onSuccess { episodes ->
                _state.update {
                    it.copy(
                        loading = false,
                        integrationItems = episodes.sortedWith(
                            compareBy(IntegrationSeasonSortKey, IntegrationEpisodeSortKey, IntegrationNameSortKey),
                        ),
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        loading = false,
                        error = error.message,
                    )
                }
            }
        }
    }

    fun playIntegrationEpisode(item: MediaCatalogItem) {
        // Only plays from an episode list. Any other view ignores the call.
        val view = _state.value.view as? SeriesView.IntegrationEpisodes ?: return
        viewModelScope.launch {
            runCatching {
                mediaServers.playback(view.library.connectionId, item.remoteId)
            }.onSuccess { resolved ->
                val contentId = MediaServerSettings.canonicalId(
                    view.library.provider,
                    view.library.connectionId,
                    view.library.libraryId,
                    item.remoteId,
                )
                // Placeholder entities with ids 0 let the shared player view show title, season
                // and episode. Both use the connection id as library_id.
                val series = SeriesItemEntity(
                    library_id = view.library.connectionId,
                    series_id = 0,
                    name = view.title,
                    cover = null,
                    category_id = null,
                    plot = null,
                    rating = null,
                )
                val episodeEntity = SeriesEpisodeEntity(
                    library_id = view.library.connectionId,
                    episode_id = 0,
                    series_id = 0,
                    season_number = item.seasonNumber ?: 0,
                    episode_num = item.episodeNumber ?: 0,
                    title = item.name,
                    container_extension = item.container,
                    direct_source = resolved.initialUrl,
                )
                // listParent is the episode list. The Player carries a canonical id, which goBack
                // uses to decide where to return.
                _state.update {
                    it.copy(
                        view = SeriesView.Player(
                            series = series,
                            episode = episodeEntity,
                            playUrl = resolved.initialUrl,
                            httpHeaders = resolved.headers,
                            canonicalId = contentId,
                            fallbackUrl = resolved.fallbackUrl,
                        ),
                        listParent = view,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    fun playIntegrationEpisodeWithSubtitles(item: MediaCatalogItem) {
        val view = state.value.view as? SeriesView.IntegrationEpisodes ?: return
        // The panel and query are set before playback and the search start, so searchSubtitles
        // reads this query.
        _state.update {
            it.copy(
                subtitles = it.subtitles.copy(
                    open = true,
                    query = integrationSubtitleQuery(view.title, item),
                    results = emptyList(),
                    error = null,
                ),
            )
        }
        playIntegrationEpisode(item)
        searchSubtitles()
    }

    fun playIntegrationShow(item: MediaCatalogItem, withSubtitles: Boolean) {
        // Only works from a library view, where a show is picked without opening its episode list
        // first.
        val view = state.value.view as? SeriesView.IntegrationLibrary ?: return
        viewModelScope.launch {
            runCatching {
                mediaServers.episodes(view.connectionId, item.remoteId)
            }.onSuccess { episodes ->
                val flat = episodes.sortedWith(
                    compareBy(PlayIntegrationSeasonSortKey, PlayIntegrationEpisodeSortKey, PlayIntegrationNameSortKey),
                )
                // Prefer the first episode of season 1; episodes without a season count as season 1.
                val first = flat.firstOrNull { (it.seasonNumber ?: 1) == 1 } ?: flat.firstOrNull()
                // An empty episode list shows a message and leaves the view unchanged.
                if (first == null) {
                    _state.update {
                        it.copy(error = "No episodes on this show.")
                    }
                    return@launch
                }
                val episodesView = SeriesView.IntegrationEpisodes(
                    library = view,
                    seriesRemoteId = item.remoteId,
                    title = item.name,
                    overview = item.overview,
                    posterUrl = item.posterUrl,
                )
                // The view moves to the show's episode list, so goBack from the player lands there
                // with the episodes already filled in.
                _state.update {
                    val subtitleState = if (withSubtitles) {
                        it.subtitles.copy(
                            open = true,
                            query = integrationSubtitleQuery(item.name, first),
                            results = emptyList(),
                            error = null,
                        )
                    } else {
                        it.subtitles
                    }
                    it.copy(
                        view = episodesView,
                        listParent = episodesView,
                        loading = false,
                        integrationItems = flat,
                        subtitles = subtitleState,
                    )
                }
                // Started after the state update, because playIntegrationEpisode requires the
                // episode-list view set just above.
                playIntegrationEpisode(first)
                if (withSubtitles) {
                    searchSubtitles()
                }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun downloadIntegrationEpisode(
        item: MediaCatalogItem,
        onResult: (Result<String>) -> Unit,
    ) {
        // When the license check fails, onResult is never called.
        if (!LicensePermissions.requireOrEmit("DOWNLOADING_VOD")) return
        val downloads = downloads
        if (downloads == null) {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        val view = state.value.view as? SeriesView.IntegrationEpisodes
        // The episode list supplies the connection and title, so downloading from other views is
        // refused with a message.
        if (view == null) {
            onResult(Result.failure(IllegalStateException("Open the show before downloading an episode.")))
            return
        }
        viewModelScope.launch {
            runCatching {
                // A playback lookup failure goes to onResult, and getOrNull then skips the rest.
                mediaServers.playback(view.library.connectionId, item.remoteId)
            }.onFailure { e ->
                onResult(Result.failure(e))
            }.getOrNull()?.let { playback ->
                val directUrl = playback.directUrl
                // Only a direct file URL can be saved. A stream offered only as a transcode is
                // refused with an explanation.
                if (directUrl.isNullOrBlank()) {
                    onResult(
                        Result.failure(
                            IllegalStateException(
                                "This episode is only available as a transcoded stream, so it can't be saved as a file.",
                            ),
                        ),
                    )
                    return@let
                }
                // Missing numbers become 0. Example: "Show — S1E3 · Pilot".
                val title = "${view.title} — S${item.seasonNumber ?: 0}E${item.episodeNumber ?: 0} · ${item.name}"
                runCatching {
                    downloads.enqueueDirect(
                        label = title,
                        sourceUrl = directUrl,
                        posterUrl = item.posterUrl ?: view.posterUrl,
                        containerExtension = item.container,
                        kind = "episode",
                        subDir = "series",
                    )
                }.onSuccess {
                    onResult(Result.success("Download started: $title"))
                }.onFailure { e ->
                    onResult(Result.failure(e))
                }
            }
        }
    }

    fun openSubtitleSearch() {
        // Only opens during playback, building the query from the playing series and episode.
        val player = state.value.view as? SeriesView.Player ?: return
        _state.update {
            it.copy(
                subtitles = it.subtitles.copy(
                    open = true,
                    query = subtitleQueryFor(player.series, player.episode),
                    results = emptyList(),
                    error = null,
                ),
            )
        }
        searchSubtitles()
    }

    private fun integrationSubtitleQuery(seriesTitle: String, item: MediaCatalogItem): String {
        // Like subtitleQueryFor, but missing numbers become 0: "Show S00E00".
        return "$seriesTitle ${"S%02dE%02d".format(item.seasonNumber ?: 0, item.episodeNumber ?: 0)}"
    }

    fun useIntegrationFallback(): Boolean {
        // Returns true only when it actually switched. A second call returns false because playUrl
        // already equals the fallback.
        val player = state.value.view as? SeriesView.Player ?: return false
        val fallback = player.fallbackUrl ?: return false
        if (player.playUrl == fallback) return false
        // The fallback stream starts from the beginning rather than the failed stream's position.
        _state.update {
            it.copy(
                view = player.copy(
                    playUrl = fallback,
                    startPositionMs = 0L,
                ),
            )
        }
        return true
    }

    // Progress below five seconds is not worth remembering.
    fun saveIntegrationProgress(canonicalId: String, positionMs: Long, durationMs: Long) {
        // A blank canonical id is skipped, which covers players whose view carries none. 4,999 ms
        // is skipped and 5,000 ms is saved, in milliseconds, unlike the seconds used by the other
        // save paths.
        if (canonicalId.isBlank() || positionMs < 5_000L) return
        viewModelScope.launch {
            mediaServers.saveProgress(
                MediaItemProgress(
                    canonicalId = canonicalId,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    updatedAtUtc = System.currentTimeMillis()
                )
            )
        }
    }

    fun toggleIntegrationFavourite(item: MediaCatalogItem) {
        // Favourites are toggled only from a library view, whose provider, connection and library
        // form the canonical id.
        val integration = _state.value.view as? SeriesView.IntegrationLibrary ?: return
        viewModelScope.launch {
            mediaServers.toggleFavourite(
                MediaFavourite(
                    canonicalId = MediaServerSettings.canonicalId(
                        provider = integration.provider,
                        connectionId = integration.connectionId,
                        libraryId = integration.libraryId,
                        remoteId = item.remoteId
                    ),
                    name = item.name,
                    posterUrl = item.posterUrl,
                    kind = "series",
                    connectionId = integration.connectionId,
                    libraryId = integration.libraryId,
                    remoteId = item.remoteId
                )
            )
            // The forced reload takes the full path, so integrationGroups is rebuilt from the
            // updated favourites.
            loadCategories(force = true)
        }
    }

    private fun reloadIntegrationSeries() {
        // Shares loadJob and requestSeq with loadPage, so a grid load and a library load supersede
        // each other. It does not set loading itself: openIntegrationLibrary and goBack set it
        // first.
        val integration = _state.value.view as? SeriesView.IntegrationLibrary ?: return
        loadJob?.cancel()
        val seq = ++requestSeq
        loadJob = viewModelScope.launch {
            runCatching {
                mediaServers.items(integration.connectionId, integration.libraryId, "series", _state.value.search)
            }.onSuccess { items ->
                if (seq != requestSeq) return@onSuccess
                // Results are sorted by the sort in state when they arrive, so a sort changed
                // during the request is still applied.
                _state.update { it.copy(loading = false, integrationItems = MediaServerSettings.sortCatalog(items, it.sort)) }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // A failure from a superseded request neither clears loading nor sets an error.
                if (seq == requestSeq) _state.update { it.copy(loading = false, error = error.message) }
            }
        }
    }

    /**
     * Every message starts with "Sync failed — ". For a non-Xtream error with no message, the
     * class's simple name is used instead.
     */
    private fun formatSyncError(error: Throwable): String {
        return when (error) {
            is XtreamException -> "Sync failed — ${error.message}"
            else -> "Sync failed — ${error.message ?: error.javaClass.simpleName}"
        }
    }
}
