package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.EpgChannelPickerEntry
import com.ralrelor.tv.core.epg.EpgSourceDescriptor
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
    private val epgRepository: com.ralrelor.tv.core.epg.EpgRepository? = null,
    private val state: StateFlow<LiveUiState>,
    private val _state: MutableStateFlow<LiveUiState>,
) : ViewModel() {

    companion object

    fun switchToAlternatePlaylist(
        from: LiveStreamEntity,
        play: Boolean,
        onResult: (Result<String>) -> Unit,
    ) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // A failed lookup counts as "no alternate playlist".
            val source = runCatching { liveRepository.findFailoverSources(from, settings) }
                .getOrDefault(emptyList())
                .firstOrNull()
            // Only the first failover source is tried; an empty list or a failed lookup both end
            // here.
            if (source == null) {
                onResult(Result.failure(IllegalStateException("No other playlist has this channel.")))
                return@launch
            }
            // A source can still be listed after its cached stream is gone.
            val entity = liveRepository.getStreamByLibrary(source.libraryId, source.streamId)
            if (entity == null) {
                onResult(Result.failure(IllegalStateException("Alternate channel is no longer cached.")))
                return@launch
            }
            // The UI state switches to the new playlist before the settings write, so a failure
            // later in the block is reported through onResult but this update stays.
            _state.update { it.copy(notice = null, activePlaylistId = source.playlistId) }
            // Any throw from the settings write, URL resolution or list refresh becomes a failure
            // result instead of escaping the coroutine.
            runCatching {
                settingsRepository.patch { it.copy(activePlaylistId = source.playlistId) }
                if (play) {
                    val url = liveRepository.resolvePlayUrl(source.playlistId, source.streamId)
                    // Catch-up, now/next and failover fields from the previous channel are
                    // cleared. playEpoch rises by one on each switch (4 becomes 5), so two
                    // switches to the same URL still differ.
                    _state.update { current ->
                        current.copy(
                            isLoading = false,
                            error = null,
                            playUrl = url,
                            playHeaders = headersFor(entity),
                            playbackFailed = false,
                            playbackError = null,
                            catchupUrl = null,
                            catchupStartMs = null,
                            catchupTitle = null,
                            playingName = entity.name,
                            playingIcon = entity.stream_icon,
                            playingStreamId = entity.stream_id,
                            playingCategoryId = entity.category_id,
                            playEpoch = current.playEpoch + 1L,
                            nowTitle = null,
                            nowStart = null,
                            nowEnd = null,
                            nowDescription = null,
                            nextTitle = null,
                            nextStart = null,
                            nextEnd = null,
                            failoverSources = emptyList(),
                            playingSourceLabel = source.label,
                            playingPlaylistId = source.playlistId,
                            failoverNotice = null,
                        )
                    }
                    // These refill the now/next and failover fields cleared just above.
                    resolveNowNextFor(entity)
                    resolveFailoverSourcesFor(entity)
                }
                // Runs whether or not playback starts, so the lists follow the newly active
                // playlist.
                refreshLists(true)
            }.onSuccess {
                onResult(Result.success("Switched to " + source.label))
            }.onFailure { e ->
                onResult(Result.failure(e))
            }
        }
    }

    fun loadEpgChannelPickerEntries(onReady: (List<EpgChannelPickerEntry>) -> Unit) {
        val repo = epgRepository
        // Without an EPG repository the callback runs at once on the caller's thread, not in a
        // coroutine.
        if (repo == null) {
            onReady(emptyList())
            return
        }
        viewModelScope.launch {
            onReady(repo.loadChannelPickerEntries())
        }
    }

    fun listEpgSources(onReady: (List<EpgSourceDescriptor>) -> Unit) {
        val repo = epgRepository
        if (repo == null) {
            onReady(emptyList())
            return
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            onReady(repo.listEpgSourceDescriptors(settings))
        }
    }

    fun setEpgChannelIdOverride(
        stream: LiveStreamEntity,
        epgChannelId: String?,
        onApplied: () -> Unit = {},
    ) {
        viewModelScope.launch {
            settingsRepository.patch { settings ->
                val key = stream.stream_id.toString()
                // Overrides are keyed by stream_id as text and edited on a copy of the stored map.
                val overrides = settings.epgChannelIdOverrides.toMutableMap()
                // A blank id clears the override for this channel.
                if (epgChannelId.isNullOrBlank()) {
                    overrides.remove(key)
                } else {
                    overrides[key] = epgChannelId
                }
                settings.copy(epgChannelIdOverrides = overrides)
            }
            // Called only after the settings write has finished.
            onApplied()
        }
    }

    fun resolveEpgChannelId(
        stream: LiveStreamEntity,
        onReady: (String?, String?) -> Unit,
    ) {
        viewModelScope.launch {
            val epgChannelIdOverrides = settingsRepository.load().epgChannelIdOverrides
            val resolved = EpgChannelOverrides.resolveChannelEpgKey(stream, epgChannelIdOverrides)
            val defaultKey = EpgChannelOverrides.defaultChannelEpgKey(stream)
            // The resolved key comes first and the default key second, so a caller can tell
            // whether an override is in effect.
            onReady(resolved, defaultKey)
        }
    }
}
