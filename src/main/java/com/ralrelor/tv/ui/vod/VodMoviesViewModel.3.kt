package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {
    private val _state = MutableStateFlow(MoviesUiState())
    /**
     * Keyed by playlist id; held only in memory, so it starts empty with each ViewModel.
     */
    private val autoSyncByAccount = HashMap<String, AutoSyncRecord>()

    // ----------------------------------------------------------------------------------
    // Recently Played movies
    // ----------------------------------------------------------------------------------

    private fun withRecentlyPlayedFirst(settings: AppSettings, cats: List<VodCategoryEntity>) =
        if (settings.recentMovies.isEmpty()) cats
        else listOf(VodCategoryEntity("", -1000002L, "Recently Played", Int.MIN_VALUE)) + cats

    /**
     * An empty history skips the repository call.
     */
    private suspend fun resolveRecentlyPlayedMovies(settings: AppSettings) =
        if (settings.recentMovies.isEmpty()) emptyList()
        else vod.getMoviesByLibrary(settings.recentMovies.map { it.libraryId to it.streamId })

    /** Loads up to [limit] recently played movies and passes them to [onReady]. */
    fun loadRecentMovies(limit: Int = 20, onReady: (List<VodStreamEntity>) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // onReady runs on viewModelScope's main dispatcher.
            onReady(resolveRecentlyPlayedMovies(settings).take(limit))
        }
    }

    // ----------------------------------------------------------------------------------
    // Group (category) icons
    // ----------------------------------------------------------------------------------

    fun setGroupIcon(categoryId: Long, icon: String) {
        viewModelScope.launch {
            val s = settingsRepository.load()
            // With no selected playlist, the change is dropped.
            val pid = s.lastPlaylistId ?: return@launch
            setGroupIcon(pid, categoryId, icon)
        }
    }

    fun resetGroupIcon(categoryId: Long) {
        viewModelScope.launch {
            val s = settingsRepository.load()
            val pid = s.lastPlaylistId ?: return@launch
            resetGroupIcon(pid, categoryId)
        }
    }

    fun setGroupIcon(playlistId: String, categoryId: Long, icon: String) {
        viewModelScope.launch {
            settingsRepository.patch { GroupIcons.withIcon(it, playlistId, categoryId, icon) }
            publishGroupIcons("movie")
        }
    }

    fun resetGroupIcon(playlistId: String, categoryId: Long) {
        viewModelScope.launch {
            // Tries the playlist's own categories first, then the flat list; an unknown id passes
            // a blank name.
            val cat = _state.value.categoriesByPlaylist[playlistId]?.firstOrNull { it.category_id == categoryId }
                ?: _state.value.categories.firstOrNull { it.category_id == categoryId }
            val name = cat?.category_name ?: ""
            settingsRepository.patch { GroupIcons.withoutIcon(it, playlistId, categoryId, name) }
            publishGroupIcons("movie")
        }
    }

    private suspend fun publishGroupIcons(scope: String) {
        val settings = settingsRepository.load()
        // With no playlists loaded yet, indexes only the last-used one, or nothing when none is
        // set.
        val ids = _state.value.playlists.map { it.playlistId }.ifEmpty {
            listOfNotNull(settings.lastPlaylistId)
        }
        val byPlaylist = GroupIcons.indexFor(settings, ids, scope)
        _state.update { prev ->
            prev.copy(
                groupIconsByPlaylist = byPlaylist,
                groupIcons = byPlaylist[settings.lastPlaylistId] ?: emptyMap()
            )
        }
    }

    /**
     * Starts a sync for the last-selected account unless one was already attempted with the
     * same credentials within the last minute.
     */
    private fun maybeAutoSyncEmptyAccount(settings: AppSettings) {
        val pid = settings.lastPlaylistId.orEmpty()
        if (pid.isEmpty()) return
        val (entry, acct) = SettingsNormalizer.findAccount(settings, pid) ?: return
        // Holds the password, so changed credentials skip the wait at once.
        val fingerprint = "${entry.portalUrl}|${acct.username}|${acct.password}"
        val now = System.currentTimeMillis()
        val previous = autoSyncByAccount[pid]
        // Syncs when this playlist was never tried, its portal or credentials changed, or 60 s
        // have passed. With a try at t=0, a call at 59_999 ms is skipped and one at 60_000 ms
        // syncs.
        val shouldSync = previous == null ||
            previous.credentialsFingerprint != fingerprint ||
            now - previous.lastAttemptUtc >= 60_000L
        if (!shouldSync) return
        // Recorded before sync() starts, so calls inside the window are skipped whatever the
        // sync's outcome.
        autoSyncByAccount[pid] = AutoSyncRecord(fingerprint, now)
        sync()
    }
}
