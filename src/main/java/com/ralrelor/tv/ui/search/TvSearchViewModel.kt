/*
 * Searches channels, EPG programmes and the VOD library for the current query and publishes the
 * results through a single state flow. Typing schedules a debounced search, while toggling a scope
 * reruns it at once. Each new search cancels the previous job, so only the latest one can finish.
 * Each source is searched only when its toggle is on, and a failing source just yields an empty
 * list.
 */
package com.ralrelor.tv.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import com.ralrelor.tv.core.xtream.VodRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Search across channels, EPG and the library. Result lists are capped so a
 * broad query can't fill the screen with the whole catalogue or guide.
 */
class TvSearchViewModel(
    private val liveRepository: LiveRepository,
    private val vodRepository: VodRepository,
    private val epgRepository: EpgRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {
    /**
     * Holds the query, the three scope toggles, the searching flag and every result list.
     */
    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /**
     * The launcher cancels this job before starting another, so an older search never overwrites a
     * newer one.
     */
    private var searchJob: Job? = null

    /**
     * Each keystroke restarts the 300 ms wait, so typing "news" quickly runs one search instead of
     * four.
     */
    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
        scheduleSearch(immediate = false)
    }

    /**
     * Scope toggles skip the debounce because the query itself has not changed.
     */
    fun toggleChannels() { _state.update { it.copy(searchChannels = !it.searchChannels) }; scheduleSearch(true) }
    fun toggleEpg() { _state.update { it.copy(searchEpg = !it.searchEpg) }; scheduleSearch(true) }
    fun toggleVod() { _state.update { it.copy(searchVod = !it.searchVod) }; scheduleSearch(true) }

    private fun scheduleSearch(immediate: Boolean) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (!immediate) delay(DEBOUNCE_MS)
            runSearch()
        }
    }

    private suspend fun runSearch() {
        val s = _state.value
        val q = s.query.trim()
        // For example, "  a " trims to "a", whose length of 1 is below 2, so all result lists are
        // cleared and the spinner stops.
        if (q.length < MIN_QUERY_LEN) {
            _state.update { it.copy(searching = false, channels = emptyList(), epg = emptyList(), movies = emptyList(), series = emptyList()) }
            return
        }
        _state.update { it.copy(searching = true) }
        val settings = settingsRepository.load()
        val playlistId = settings.lastPlaylistId

        // runCatching isolates each source, so one failing repository leaves the others' results
        // visible.
        val channels = if (s.searchChannels) runCatching { searchChannels(playlistId, q) }.getOrDefault(emptyList()) else emptyList()
        val epg = if (s.searchEpg) runCatching { searchEpg(settings.epgChannelIdOverrides, playlistId, q) }.getOrDefault(emptyList()) else emptyList()
        val movies = if (s.searchVod) runCatching { vodRepository.listMovies(playlistId, null, q, 0, VOD_LIMIT) }.getOrDefault(emptyList()) else emptyList()
        val series = if (s.searchVod) runCatching { vodRepository.listSeries(playlistId, null, q, 0, VOD_LIMIT) }.getOrDefault(emptyList()) else emptyList()

        // runCatching would also have swallowed a cancellation, so this check stops a job that a
        // newer search already cancelled.
        currentCoroutineContext().ensureActive()
        // Drop the result if the query changed while we were searching.
        if (_state.value.query.trim() != q) return
        _state.update {
            it.copy(searching = false, channels = channels, epg = epg, movies = movies, series = series)
        }
    }

    /**
     * Loads the playlist's streams and filters them in memory: case-insensitive substring match,
     * sorted by lowercased name, keeping the first 60.
     */
    private suspend fun searchChannels(playlistId: String?, q: String): List<LiveStreamEntity> =
        liveRepository.listStreams(playlistId, null)
            .asSequence()
            .filter { it.name.contains(q, ignoreCase = true) }
            .sortedBy { it.name.lowercase() }
            .take(CHANNEL_LIMIT)
            .toList()

    private suspend fun searchEpg(
        overrides: Map<String, String>,
        playlistId: String?,
        q: String,
    ): List<EpgSearchHit> {
        val now = System.currentTimeMillis()
        // At most 300 programmes are probed, and now is passed so the repository can judge
        // programme times.
        val programmes = epgRepository.searchProgrammes(q, now, EPG_PROBE_LIMIT)
        if (programmes.isEmpty()) return emptyList()
        // Map each stream's EPG key to its stream; the first stream with a key wins.
        val streamsByEpgKey = liveRepository.listStreams(playlistId, null)
            .mapNotNull { stream ->
                val key = EpgChannelOverrides.resolveChannelEpgKey(stream, overrides)
                // Streams that resolve to a blank key cannot match any programme, so they are
                // skipped.
                if (key.isBlank()) null else key to stream
            }
            .distinctBy { it.first }
            .toMap()
        // A programme is dropped when its channel id maps to no stream, and this happens before
        // the 50 cap, so 300 probed programmes may still yield fewer than 50 hits.
        return programmes.asSequence()
            .mapNotNull { programme -> streamsByEpgKey[programme.channel_id]?.let { EpgSearchHit(programme, it) } }
            .take(EPG_LIMIT)
            .toList()
    }

    companion object {
        private const val MIN_QUERY_LEN = 2
        private const val DEBOUNCE_MS = 300L
        private const val CHANNEL_LIMIT = 60
        private const val VOD_LIMIT = 40
        private const val EPG_PROBE_LIMIT = 300
        private const val EPG_LIMIT = 50
    }
}
