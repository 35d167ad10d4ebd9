package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.player.FailoverSource
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.xtream.LiveRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class LiveViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val liveRepository: LiveRepository,
) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(LiveUiState())

    /** True once the user has explicitly chosen a playlist. */
    private var playlistChosenByUser: Boolean = false

    /** Jump straight to a "recently watched" stream, landing on the matching playlist. */
    fun playRecent(stream: LiveStreamEntity, playlistId: String?) {
        // This is set right away, before the coroutine starts, so it already holds while settings
        // are loading.
        playlistChosenByUser = true
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Prefer the given playlist id; fall back to the playlist whose library matches the stream.
            val targetPlaylist: XtreamPlaylistEntry? = playlistId?.let { id ->
                settings.endpoints.asSequence().flatMap { it.endpointEntries() }.firstOrNull { it.id == id }
            } ?: settings.endpoints.asSequence().flatMap { it.endpointPairs() }
                .firstOrNull { (_, playlist) ->
                    SettingsNormalizer.resolveLibraryId(settings, playlist.id) == stream.library_id
                }?.second
            // The settings patch is skipped when no playlist matches or the match is already
            // selected. The stream still plays under the current selection.
            if (targetPlaylist != null && targetPlaylist.id != _state.value.selectedPlaylistId) {
                // The selection is saved to settings before the UI state changes to match it.
                settingsRepository.patch(selectPlaylistPatch(targetPlaylist))
                _state.update {
                    it.copy(selectedPlaylistId = targetPlaylist.id)
                }
            }
            // Any pending zap input is cleared before playback starts.
            _state.update { it.copy(zapInput = null) }
            play(stream)
        }
    }

    /** Resolves failover sources for the stream currently being played. */
    private fun resolveFailoverSourcesFor(stream: LiveStreamEntity) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Any failure in finding sources ends up as an empty list, so the stream plays with no
            // failover sources instead of failing.
            val sources = runCatching {
                liveRepository.findFailoverSources(stream, settings)
            }.getOrDefault(emptyList())
            // Only apply if still relevant to the same channel the user is watching.
            if (_state.value.nowPlayingStreamId == stream.stream_id) {
                _state.update {
                    it.copy(
                        failoverSources = sources,
                        streamFailoverEnabled = settings.streamFailoverEnabled,
                        failoverBufferThresholdMs = settings.streamFailoverBufferThreshold,
                        failoverBufferWindowMs = settings.streamFailoverBufferWindowSeconds,
                        failoverLoadTimeoutMs = settings.streamFailoverLoadTimeoutSeconds,
                    )
                }
            }
        }
    }

    /** Resolves a failover source's stream URL; null if resolving fails. */
    suspend fun resolveFailoverUrl(source: FailoverSource): String? = runCatching {
        // Any error while resolving gives null rather than being thrown to the caller.
        liveRepository.resolvePlayUrl(source.playlistId, source.streamId)
    }.getOrNull()

    fun onFailoverSwitched(source: FailoverSource) {
        _state.update { it.copy(failoverSourceLabel = source.label) }
    }

    fun onFailoverReturnedToOrigin() {
        // A null label means playback is back on the original source.
        _state.update { it.copy(failoverSourceLabel = null) }
    }
}
