package com.ralrelor.tv.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.core.xtream.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodMoviesViewModel(
    private val vod: VodRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    fun play(movie: VodStreamEntity, startPositionMs: Long) {
        viewModelScope.launch {
            _state.update { it.copy(vodSyncing = true, vodError = null) }
            runCatching {
                val settings = settingsRepository.load()
                vod.resolveMoviePlayUrl(settings.lastPlaylistId, movie.stream_id)
            }.onSuccess { url ->
                _state.update {
                    it.copy(
                        view = MoviesView.Player(movie, url, startPositionMs),
                        vodSyncing = false,
                    )
                }
                // Recorded only after the play URL resolves, so a failed resolve never counts as
                // recently played.
                recordRecentlyPlayed(movie)
            }.onFailure { e ->
                _state.update { it.copy(vodSyncing = false, vodError = formatSyncError(e)) }
            }
        }
    }

    fun resume(movie: VodStreamEntity) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val playlistId = settings.lastPlaylistId.orEmpty()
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
                // Stored progress is in seconds and the player needs ms. For example, 125 s
                // becomes 125000 ms.
                snap.positionSeconds * 1000L
            } else {
                // Missing or non-resumable progress starts playback from the beginning.
                0L
            }
            play(movie, positionMs)
        }
    }

    fun saveProgress(movie: VodStreamEntity, positionMs: Long, durationMs: Long) {
        val positionSec = positionMs / 1000L
        // A duration of zero or less is passed as unknown (null), not as zero. Otherwise ms
        // convert to whole seconds: 90500 ms gives 90 s.
        val durationSec = durationMs.takeIf { it > 0 }?.div(1000L)
        val viewed = VodProgress.isViewed(positionSec, durationSec, false)
        // Progress under 5 seconds is dropped unless the movie already counts as viewed. For
        // example, 4999 ms truncates to 4 s and is not saved.
        if (positionSec < 5L && !viewed) return
        viewModelScope.launch {
            settingsRepository.patch { it.withSavedMovieProgress(movie, positionSec, durationSec) }
            // Reloads settings after the patch so the map includes the entry just saved.
            _state.update { it.copy(movieProgressBySlug = progressMapFor(settingsRepository.load())) }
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
        if (positionSec < 5L && !viewed) return
        viewModelScope.launch {
            // Without a library id there is no key for the progress entry, so nothing is saved.
            val libraryId = libraryIdForMovie(playlistId, streamId) ?: return@launch
            settingsRepository.patch {
                it.withSavedMovieProgress(
                    playlistId = playlistId,
                    libraryId = libraryId,
                    streamId = streamId,
                    positionSec = positionSec,
                    durationSec = durationSec,
                )
            }
            _state.update { it.copy(movieProgressBySlug = progressMapFor(settingsRepository.load())) }
        }
    }

    private companion object
}
