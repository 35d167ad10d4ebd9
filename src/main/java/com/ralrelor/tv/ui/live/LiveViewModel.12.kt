package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
    private val epgRepository: EpgRepository?,
) : ViewModel() {

    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    private var nowNextRefreshJob: kotlinx.coroutines.Job? = null

    companion object

    fun playByStreamId(streamId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // Uses the currently selected playlist, else the last one saved.
            val preferred = _state.value.selectedPlaylistId
                ?: settingsRepository.load().lastPlaylistId
            runCatching {
                val stream = liveRepository.getStream(preferred, streamId)
                    ?: throw IllegalStateException("Channel not in cache — sync channels first")
                val url = liveRepository.resolvePlayUrl(preferred, stream.stream_id)
                stream to url
            }.onSuccess { (stream, url) ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        playTitle = stream.name,
                        nowPlayingCategoryId = stream.category_id,
                        nowPlayingStreamIcon = stream.stream_icon,
                        nowPlayingStreamId = stream.stream_id,
                        playUrl = url,
                        playHeaders = headersFor(stream),
                        playPlaylistId = preferred,
                        playEpoch = it.playEpoch + 1,
                        isCatchup = false,
                        catchupTitle = null,
                        catchupStartUtc = null,
                        catchupEndUtc = null,
                        catchupUrl = null,
                        // Stale now/next info is cleared until resolveNowNextFor fills it in.
                        nowPlayingNowTitle = null,
                        nowPlayingNowDesc = null,
                        nowPlayingNowStartUtc = null,
                        nowPlayingNowEndUtc = null,
                        nowPlayingNextTitle = null,
                        nowPlayingNextStartUtc = null,
                        nowPlayingNextEndUtc = null,
                    )
                }
                // This runs after the state holds this stream's id, so the loop's tuned-elsewhere
                // check passes.
                resolveNowNextFor(stream)
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.message ?: "Could not switch source") }
            }
        }
    }

    private fun resolveNowNextFor(stream: LiveStreamEntity) {
        val repo = epgRepository ?: return
        // Only one refresh loop may run. The loop never exits on its own, so the previous
        // channel's loop is cancelled here.
        nowNextRefreshJob?.cancel()
        nowNextRefreshJob = viewModelScope.launch {
            val settings = settingsRepository.load()
            val epgKey = EpgChannelOverrides.resolveChannelEpgKey(stream, settings.epgChannelIdOverrides)
            // With no guide key there is nothing to look up, and now/next stays cleared.
            if (epgKey.isBlank()) return@launch
            val offsetMs = EpgTimezoneOffsets.resolveOffsetMs(
                stream,
                settings.epgChannelTimezoneOffsets,
                settings.epgCategoryTimezoneOffsets,
            )
            while (true) {
                val now = System.currentTimeMillis()
                // A failed lookup counts as no programme, so the loop keeps running.
                val current: EpgProgramEntity? = runCatching {
                    // Stored guide times are looked up on a clock moved back by offsetMs, and
                    // results go through shift with the same offset before display. With a
                    // one-hour offset (3600000), a lookup at 12:00 queries 11:00.
                    repo.currentForChannels(listOf(epgKey), now - offsetMs)
                }.getOrDefault(emptyMap())[epgKey]
                    ?.let { EpgTimezoneOffsets.shift(it, offsetMs) }
                val next: EpgProgramEntity? = runCatching {
                    // Searches for the next programme from the current one's end, or from now when
                    // nothing is airing, moved by the same offset.
                    repo.upcomingFor(epgKey, (current?.end_utc ?: now) - offsetMs, 1)
                }.getOrDefault(emptyList()).firstOrNull()
                    ?.let { EpgTimezoneOffsets.shift(it, offsetMs) }

                // The user may have tuned elsewhere meanwhile.
                if (_state.value.nowPlayingStreamId != stream.stream_id) return@launch

                _state.update {
                    it.copy(
                        nowPlayingNowTitle = current?.title,
                        nowPlayingNowDesc = current?.description,
                        nowPlayingNowStartUtc = current?.start_utc,
                        nowPlayingNowEndUtc = current?.end_utc,
                        nowPlayingNextTitle = next?.title,
                        nowPlayingNextStartUtc = next?.start_utc,
                        nowPlayingNextEndUtc = next?.end_utc,
                    )
                }

                // Refresh just after the current programme ends (at most 6 h away), else every 5 min.
                val endUtc = current?.end_utc
                // The extra second lands the refresh after the programme has ended. Ending in 10
                // min gives 601000 ms; ending 8 h away is capped at 21600000 (6 h).
                val waitMs = if (endUtc != null && endUtc > now) {
                    (endUtc - now + 1000L).coerceAtMost(21600000L)
                } else {
                    300000L
                }
                delay(waitMs)
            }
        }
    }

}
