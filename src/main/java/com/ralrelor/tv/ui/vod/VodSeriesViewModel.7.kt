package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodSeriesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
    private val opensubtitlesApi: OpenSubtitlesApi?,
) : ViewModel() {

    // -----------------------------------------------------------------------
    // UI state
    // -----------------------------------------------------------------------

    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    private companion object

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
        // Whole seconds, truncated: 4,999 ms becomes 4 s, so anything under 5,000 ms counts as
        // near-zero below.
        val posSec = positionMs / 1000L
        // A zero or negative duration is treated as unknown and stored as null.
        val durSec = if (durationMs > 0) durationMs / 1000L else null
        val isViewed = VodProgress.isViewed(positionSeconds = posSec, durationSeconds = durSec, false)
        // Don't overwrite a real position with a near-zero one, unless the
        // episode already counts as viewed.
        if (posSec < 5 && !isViewed) return
        viewModelScope.launch {
            // Progress is keyed by the library id; without one there is nothing to save.
            val libraryId = libraryIdForEpisode(playlistId, seriesId, episodeId) ?: return@launch
            settingsRepository.patch { settings ->
                settings.withVodEpisodeProgress(playlistId, libraryId, seriesId, episodeId, posSec, durSec)
            }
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
        // A null playlist id falls back to the last used playlist, or to an empty id if there is
        // none.
        val pid = playlistId ?: settings.lastPlaylistId.orEmpty()
        val resolved =
            settings.vodEpisodeProgress
                .find { it.playlistId == pid && it.seriesId == seriesId && it.episodeId == episodeId }
                ?.libraryId
                ?.takeIf { it.isNotBlank() }
        if (resolved != null) return resolved
        // Only finds episodes currently loaded into the UI state.
        _state.value.episodes
            .find { it.episode_id == episodeId }
            ?.library_id
            ?.let { return it }
        return vod.episodeInPlaylist(pid, episodeId)?.library_id
    }

    // Starts playback and opens the subtitle search for the episode at the same
    // time, reusing the movie subtitle state.
    fun playEpisodeWithSubtitles(
        series: SeriesItemEntity,
        episode: SeriesEpisodeEntity,
    ) {
        playEpisode(series, episode)
        _state.update {
            it.copy(
                subtitles =
                    it.subtitles.copy(
                        isOpen = true,
                        query = subtitleQueryFor(series, episode),
                        results = emptyList(),
                        error = null,
                    ),
            )
        }
        // searchSubtitles reads the query from the state, so the update above has to happen first.
        searchSubtitles()
    }

    private fun subtitleQueryFor(
        series: SeriesItemEntity,
        episode: SeriesEpisodeEntity,
    ): String = series.name + " S%02dE%02d".format(episode.season_number, episode.episode_num)

    fun closeSubtitleSearch() {
        _state.update {
            it.copy(
                subtitles =
                    it.subtitles.copy(
                        isOpen = false,
                        error = null,
                    ),
            )
        }
    }

    fun updateSubtitleQuery(q: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(query = q)) }
    }

    fun searchSubtitles() {
        if (!LicensePermissions.requireOrEmit("SUBTITLES")) return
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
        // A blank query does nothing, leaving results and error untouched.
        if (query.isEmpty()) return

        viewModelScope.launch {
            // Earlier results stay visible until the new search succeeds; a failure keeps them and
            // only sets the error.
            _state.update {
                it.copy(subtitles = it.subtitles.copy(isSearching = true, error = null))
            }
            runCatching { api.search(query) }
                .onSuccess { results ->
                    _state.update {
                        it.copy(subtitles = it.subtitles.copy(isSearching = false, results = results))
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            subtitles = it.subtitles.copy(
                                isSearching = false,
                                error = err.message ?: "Subtitle search failed",
                            ),
                        )
                    }
                }
        }
    }

}
