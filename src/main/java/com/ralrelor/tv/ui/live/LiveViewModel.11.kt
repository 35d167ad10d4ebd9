package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(
    private val settingsRepository: SettingsRepository,
    private val epgRepository: EpgRepository? = null
) : ViewModel() {
    companion object
    private val _state = MutableStateFlow(LiveUiState())

    // Loads recently played live channels and attaches their current and upcoming EPG programmes.
    fun loadRecentStreamInfos(
        limit: Int = 10,
        onReady: (List<RecentStreamInfo>) -> Unit,
        excludeCurrent: Boolean = true
    ) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val nowPlaying = _state.value.nowPlayingStreamId
            val streams = resolveRecentlyPlayedLiveStreams(settings)
                .filter { !excludeCurrent || nowPlaying == null || it.stream_id != nowPlaying }
                .take(limit)
            val sourceByChannel = settings.recentChannels
                .associate { (it.libraryId to it.streamId) to it.playlistId }
            val epg = epgRepository
            // With nothing to show or no EPG source, channels are still returned with their source
            // playlist only.
            if (streams.isEmpty() || epg == null) {
                onReady(streams.map { s ->
                    val sid = s.stream_id
                    RecentStreamInfo(
                        stream = s,
                        sourcePlaylistId = sourceByChannel[s.library_id to sid]
                    )
                })
                return@launch
            }
            val overrides = settings.epgChannelIdOverrides
            val mapped = streams.associate { s ->
                val sid = s.stream_id
                sid to EpgChannelOverrides.resolveChannelEpgKey(
                    stream = s,
                    overrides = overrides
                )
            }
            val offsets = streams.associate { s ->
                val sid = s.stream_id
                val offsetMs = EpgTimezoneOffsets.resolveOffsetMs(
                    stream = s,
                    channelOffsets = settings.epgChannelTimezoneOffsets,
                    categoryOffsets = settings.epgCategoryTimezoneOffsets
                )
                (sid) to offsetMs
            }
            // One instant is used for every channel so they all line up.
            val now = System.currentTimeMillis()
            val results = ArrayList<RecentStreamInfo>(streams.size)
            for (s in streams) {
                val sid = s.stream_id
                // A missing or blank key skips the EPG lookup, so the programme fields stay null.
                val epgKey = mapped[sid].orEmpty()
                val offsetMs = offsets[sid] ?: 0L
                var current: EpgProgramEntity? = null
                var upcoming: EpgProgramEntity? = null
                if (epgKey.isNotBlank()) {
                    // A failed lookup leaves this channel without a programme instead of failing
                    // the whole list.
                    val currentMap = runCatching {
                        // EPG times are kept in the source's clock, so the local instant is moved
                        // back by the offset before the lookup and the result is moved forward
                        // after it. For example, an offset of 3_600_000 turns a local 12:00 into
                        // an 11:00 query.
                        epg.currentForChannels(listOf(epgKey), now - offsetMs)
                    }.getOrDefault(emptyMap())
                    current = currentMap[epgKey]?.let { EpgTimezoneOffsets.shift(it, offsetMs) }
                    val upcomingRaw = runCatching {
                        // current was already shifted forward, so its end is moved back into the
                        // source clock. With no current programme, the search starts from the
                        // shifted now.
                        val from = current?.let { it.end_utc - offsetMs } ?: (now - offsetMs)
                        epg.upcomingFor(epgKey, fromMs = from, limit = 1)
                    }.getOrDefault(emptyList())
                    upcoming = upcomingRaw.firstOrNull()?.let { EpgTimezoneOffsets.shift(it, offsetMs) }
                }
                results += RecentStreamInfo(
                    stream = s,
                    sourcePlaylistId = sourceByChannel[s.library_id to s.stream_id],
                    currentTitle = current?.title,
                    currentStartUtc = current?.start_utc,
                    currentEndUtc = current?.end_utc,
                    upcomingTitle = upcoming?.title,
                    upcomingStartUtc = upcoming?.start_utc,
                    upcomingEndUtc = upcoming?.end_utc
                )
            }
            onReady(results)
        }
    }
}
