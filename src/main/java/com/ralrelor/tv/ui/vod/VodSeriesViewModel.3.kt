package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.VodRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class VodSeriesViewModel @Inject constructor(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private var searchDebounceJob: Job? = null

    private val _state = MutableStateFlow(SeriesUiState())

    private val autoSyncByAccount = HashMap<String, AutoSyncRecord>()

    fun setGroupIcon(categoryId: Long, icon: String) {
        viewModelScope.launch {
            // Does nothing when no playlist has been selected yet.
            val ps = settingsRepository.load().lastPlaylistId ?: return@launch
            setGroupIcon(ps, categoryId, icon)
        }
    }

    fun resetGroupIcon(categoryId: Long) {
        viewModelScope.launch {
            val ps = settingsRepository.load().lastPlaylistId ?: return@launch
            resetGroupIcon(ps, categoryId)
        }
    }

    fun setGroupIcon(playlistId: String, categoryId: Long, icon: String) {
        viewModelScope.launch {
            settingsRepository.patch(setGroupIconPatch(playlistId, categoryId, icon))
            publishGroupIcons()
        }
    }

    fun resetGroupIcon(playlistId: String, categoryId: Long) {
        viewModelScope.launch {
            val cats = _state.value.categoriesByPlaylist[playlistId].orEmpty()
            val categoryName = cats.firstOrNull { it.category_id == categoryId }?.category_name
                ?: _state.value.categories.firstOrNull { it.category_id == categoryId }?.category_name.orEmpty()
            settingsRepository.patch(resetGroupIconPatch(playlistId, categoryId, categoryName))
            publishGroupIcons()
        }
    }

    private suspend fun publishGroupIcons() {
        val settings = settingsRepository.load()
        // With no playlists loaded, only the last selected playlist is indexed. With neither, the
        // list is empty.
        val pids = _state.value.playlists.map { it.playlistId }.ifEmpty { listOfNotNull(settings.lastPlaylistId) }
        val iconsByPlaylist = GroupIcons.indexFor(settings, pids, "series")
        _state.update {
            it.copy(
                groupIconsByPlaylist = iconsByPlaylist,
                groupIcons = iconsByPlaylist[settings.lastPlaylistId].orEmpty(),
            )
        }
    }

    // Syncs the current account again only when its credentials changed or the cooldown has passed.
    private fun maybeAutoSyncEmptyAccount(settings: AppSettings) {
        val pid = settings.lastPlaylistId ?: ""
        if (pid.isEmpty()) return
        val (endpoint, account) = SettingsNormalizer.findAccount(settings, pid) ?: return
        // Any change to portal URL, username or password gives a new fingerprint, so the account
        // syncs again at once, even inside the cooldown.
        val fp = "${endpoint.portalUrl}|${account.username}|${account.password}"
        val now = System.currentTimeMillis()
        val last = autoSyncByAccount[pid]
        if (last != null && last.credentialsFingerprint == fp &&
            now - last.lastAttemptUtc < AUTO_SYNC_COOLDOWN_MS
        ) {
            return
        }
        // The attempt is recorded before sync starts, so a failed sync still waits out the
        // cooldown. For example, an attempt at t blocks calls until t + 60000 ms.
        autoSyncByAccount[pid] = AutoSyncRecord(fp, now)
        sync()
    }

    fun openCategory(category: SeriesCategoryEntity?) {
        // Stops a pending debounced search from running after the category opens.
        searchDebounceJob?.cancel()
        _state.update {
            val grid = SeriesView.Grid(category)
            it.copy(view = grid, previousView = grid, currentPage = 0)
        }
        loadPage(0, replace = true)
    }

    fun openPlaylistCategory(playlistId: String, category: SeriesCategoryEntity?) {
        searchDebounceJob?.cancel()
        viewModelScope.launch {
            // The settings patch completes before the first page loads.
            settingsRepository.patch(openPlaylistCategoryPatch(playlistId))
            val grid = SeriesView.Grid(category)
            _state.update {
                it.copy(
                    view = grid,
                    previousView = grid,
                    currentPage = 0,
                    searchQuery = "",
                )
            }
            loadPage(0, replace = true)
        }
    }

    private fun withRecentlyPlayedFirst(
        settings: AppSettings,
        cats: List<SeriesCategoryEntity>,
    ): List<SeriesCategoryEntity> {
        // The synthetic category is only added when there are recent series to show.
        if (settings.recentSeries.isEmpty()) return cats
        val recentCat = SeriesCategoryEntity(
            "",
            RECENT_CATEGORY_ID,
            "Recently Played",
            Int.MIN_VALUE,
        )
        return listOf(recentCat) + cats
    }

    private suspend fun resolveRecentlyPlayedSeries(
        settings: AppSettings,
    ): List<SeriesItemEntity> {
        // Skips the library lookup entirely when nothing was played.
        if (settings.recentSeries.isEmpty()) return emptyList()
        return vod.getSeriesByLibrary(
            settings.recentSeries.map { it.libraryId to it.streamId },
        )
    }
}

/**
 * Id of the synthetic Recently Played category built above.
 */
private const val RECENT_CATEGORY_ID = -1000003L
private const val AUTO_SYNC_COOLDOWN_MS = 60_000L
