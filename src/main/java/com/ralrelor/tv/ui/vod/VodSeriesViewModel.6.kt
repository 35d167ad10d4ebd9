package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.VodEpisodeProgressSnapshot
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodSeriesViewModel(
  private val vod: VodRepository,
  private val settingsRepository: SettingsRepository,
) : ViewModel() {
  private val _state = MutableStateFlow(SeriesUiState())
  val state: StateFlow<SeriesUiState> = _state

  private fun episodeProgressFor(settings: AppSettings, series: SeriesItemEntity): Map<Long, VodEpisodeProgressSnapshot> {
    // A null playlist id becomes an empty key, matching how saveEpisodeProgress stores it.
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
        .flatMap { endpoint ->
          endpoint.playlists
            .asSequence()
            .map { playlist -> endpoint to playlist }
        }
        .firstOrNull { (endpoint, playlist) ->
          SettingsNormalizer.vodLibraryKey(endpoint.id, playlist.id) == series.library_id
        }
        ?.second

      // The owning playlist becomes lastPlaylistId before openSeries runs, so later loads key
      // progress to it. If no playlist's library key matches, the current one is kept.
      if (owner != null && owner.id != settings.lastPlaylistId) {
        settingsRepository.patch { it.copy(lastPlaylistId = owner.id) }
      }
      openSeries(series)
    }
  }

  fun playEpisode(series: SeriesItemEntity, episode: SeriesEpisodeEntity, forceFromStart: Boolean = false) {
    viewModelScope.launch {
      _state.update { it.copy(loading = true, error = null) }
      runCatching {
        val settings = settingsRepository.load()
        val playlistId = settings.lastPlaylistId
        val playUrl = vod.resolveEpisodePlayUrl(playlistId, episode.episode_id)
        val progress = VodProgress.findEpisode(
          settings.vodEpisodeProgress,
          playlistId.orEmpty(),
          series.library_id,
          series.series_id,
          episode.episode_id,
        )
        // forceFromStart ignores saved progress and starts at 0.
        val resumeMs = if (
          !forceFromStart && progress != null &&
          VodProgress.canResume(progress.positionSeconds, progress.durationSeconds, progress.viewed)
        ) {
          // Seconds to milliseconds, so 95 s resumes at 95_000 ms.
          progress.positionSeconds * 1000L
        } else {
          0L
        }
        playUrl to resumeMs
      }
        .onSuccess { (url, resumeMs) ->
          _state.update {
            it.copy(
              player = SeriesView.Player(
                series = series,
                episode = episode,
                url = url,
                resumeFromMs = resumeMs,
              ),
              loading = false,
              subtitles = it.subtitles.copy(selectedUrl = null, selectedLabel = null),
            )
          }
          // Only a successful resolve counts as recently played.
          recordRecentlyPlayed(series)
        }
        .onFailure { e ->
          _state.update { it.copy(loading = false, error = formatSyncError(e)) }
        }
    }
  }

  fun saveEpisodeProgress(series: SeriesItemEntity, episode: SeriesEpisodeEntity, positionMs: Long, durationMs: Long) {
    // Integer division truncates, so 12_999 ms becomes 12 s.
    val positionSec = positionMs / 1000L
    // A duration of zero or less is stored as null, meaning unknown.
    val durationSec = if (durationMs > 0L) durationMs / 1000L else null
    val isViewed = VodProgress.isViewed(positionSec, durationSec, false)
    // Positions under 5 seconds are not stored unless the episode already counts as viewed.
    if (positionSec < 5L && !isViewed) return
    viewModelScope.launch {
      settingsRepository.patch { settings ->
        val playlistId = settings.lastPlaylistId.orEmpty()
        val snapshot = VodEpisodeProgressSnapshot(
          playlistId = playlistId,
          libraryId = series.library_id,
          seriesId = series.series_id,
          episodeId = episode.episode_id,
          positionSeconds = positionSec,
          durationSeconds = durationSec,
          viewed = VodProgress.isViewed(positionSec, durationSec, false),
        )
        // Replace any earlier entry for the same episode.
        settings.copy(
          vodEpisodeProgress = listOf(snapshot) + settings.vodEpisodeProgress.filterNot {
            it.playlistId == playlistId &&
              it.libraryId == series.library_id &&
              it.seriesId == series.series_id &&
              it.episodeId == episode.episode_id
          },
        )
      }
      _state.update { current ->
        val settings = settingsRepository.load()
        current.copy(
          episodeProgressByEpisodeId = episodeProgressFor(settings, series),
        )
      }
    }
  }

  private companion object
}
