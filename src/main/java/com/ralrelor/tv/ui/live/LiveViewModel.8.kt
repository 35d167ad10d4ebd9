package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.playlist.M3uApi
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import com.ralrelor.tv.core.xtream.XtreamException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    /**
     * Apply [transform] to the [LiveGroupLayoutSnapshot] of the selected
     * playlist (falling back to the last used one) and re-run [refreshLists]
     * so the UI reflects the new ordering / visibility / pinning immediately.
     */
    private fun mutateLayout(transform: (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot) {
        viewModelScope.launch {
            // With no selected or last-used playlist, the layout change is dropped without saving
            // anything.
            val id = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
                ?: return@launch
            settingsRepository.patch { settings ->
                settings.withLiveGroupLayout(id, transform(settings.liveGroupLayout(id)))
            }
            // This runs only after the patch has finished, so the refreshed lists read the new
            // layout.
            refreshLists()
        }
    }

    /**
     * Syncs the live catalog of the currently-selected playlist (or the last
     * used one). Surfaces a syncing flag, then either "Synced N channel(s)."
     * or an error string prefixed with "Sync failed — " so the user can tell
     * it apart from playback errors.
     */
    fun sync() {
        viewModelScope.launch {
            // A previous message is cleared up front. The success text reuses errorMessage as
            // well.
            _state.update { it.copy(syncing = true, errorMessage = null) }
            val playlistId = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
            liveRepository.syncLive(playlistId)
                .onSuccess { count ->
                    refreshLists()
                    _state.update { it.copy(syncing = false, errorMessage = "Synced $count channel(s).") }
                }
                .onFailure { e ->
                    _state.update { it.copy(syncing = false, errorMessage = formatSyncError(e)) }
                }
        }
    }

    /** Prefix sync errors so the user can tell them apart from playback errors. */
    private fun formatSyncError(e: Throwable): String = when (e) {
        is XtreamException -> "Sync failed — ${e.message}"
        else -> "Sync failed — ${e.message ?: e.javaClass.simpleName}"
    }

    @Volatile private var autoplayAttempted: Boolean = false

    /**
     * Auto-plays the last watched live channel, IF nothing else is currently
     * playing. Reads the top entry of the recent channels in the settings and
     * resolves it against the [LiveStreamEntity] cache via
     * [LiveRepository.getStreamByLibrary]. If the lookup hits, hands off to
     * the standard [play] flow.
     *
     * Runs at most once per ViewModel, guarded by `autoplayAttempted`.
     */
    fun playLastWatchedLiveIfNeeded() {
        // The flag is set before any check or lookup, so a call that skips because something is
        // already playing, or finds nothing, still uses up the one autoplay attempt.
        if (autoplayAttempted) return
        autoplayAttempted = true
        // This is only a quick pre-check on the caller's thread. The authoritative re-check
        // happens after the suspending lookup below.
        if (_state.value.playUrl != null) return
        val totalSpan = PerfLog.start("LiveViewModel.playLastWatchedLiveIfNeeded")
        viewModelScope.launch {
            val recents = settingsRepository.load().recentChannels
            val top = recents.firstOrNull()
            if (top == null) {
                totalSpan.stop(extra = "skipped reason=no-recent")
                return@launch
            }
            // Any exception from the lookup is treated like a cache miss, so autoplay is skipped
            // silently instead of showing an error.
            val stream = runCatching { liveRepository.getStreamByLibrary(top.libraryId, top.streamId) }.getOrNull()
            if (stream == null) {
                totalSpan.stop(extra = "skipped reason=cache-miss")
                return@launch
            }
            // Re-check after the lookup — the user may have tapped a
            // channel while it ran, in which case we should
            // leave their selection alone.
            if (_state.value.playUrl != null) {
                totalSpan.stop(extra = "skipped reason=already-playing")
                return@launch
            }
            // The span is stopped before calling play(), so it measures only the recent-channel
            // lookup and not play()'s own span.
            totalSpan.stop(extra = "resolved=${stream.name}")
            play(stream)
        }
    }

    private fun headersFor(stream: LiveStreamEntity): Map<String, String> =
        M3uApi.streamHeadersFromRaw(stream.raw_json)

    /**
     * Resolves the play URL of [stream] for the selected playlist (or the
     * last used one) and puts it into the state together with the
     * now-playing details; on failure shows the error message.
     */
    fun play(stream: LiveStreamEntity) {
        val totalSpan = PerfLog.start("LiveViewModel.play stream=${stream.name}")
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            // This can be null when no playlist was ever selected or used. It is then passed on to
            // resolvePlayUrl unchanged.
            val playlistId = _state.value.selectedPlaylistId ?: settingsRepository.load().lastPlaylistId
            runCatching {
                liveRepository.resolvePlayUrl(playlistId, stream.stream_id)
            }.onSuccess { url ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        playUrl = url,
                        playHeaders = headersFor(stream),
                        playbackFailed = false,
                        nowTitle = null,
                        nowStartMs = null,
                        nextTitle = null,
                        nextStartMs = null,
                        nowPlayingName = stream.name,
                        nowPlayingIcon = stream.stream_icon,
                        nowPlayingStreamId = stream.stream_id,
                        categoryId = it.selectedCategoryId ?: stream.category_id,
                        playEpoch = it.playEpoch + 1,
                        currentProgramme = null,
                        nextProgramme = null,
                        nowPlayingMovie = null,
                        nowPlayingSeries = null,
                        nowPlayingAiring = null,
                        nowPlayingTmdbId = null,
                        epgSuggestion = null,
                        failoverNotice = null,
                        activePlaylistId = playlistId,
                        playlistHighlightId = null,
                        // Clear the previous channel's failover pool.
                        failoverSources = emptyList(),
                    )
                }
                resolveNowNextFor(stream)
                maybeAutoSuggestEpgSource(stream)
                resolveFailoverSourcesFor(stream)
                totalSpan.stop(extra = "resolved")
                // MRU bookkeeping runs after the state is rendered.
                recordRecentlyPlayed(stream)
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, errorMessage = e.message) }
                // The span is stopped on failure too, so every started span is ended.
                totalSpan.stop(extra = "failed=${e.message}")
            }
        }
    }

}
