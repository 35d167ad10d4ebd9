package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.EpgProgramEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class LiveViewModel(
    private val settingsRepository: SettingsRepository,
    private val epgRepository: EpgRepository?
) : ViewModel() {
    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()
    private var groupPreviewJob: Job? = null
    private var groupPreviewSeq: Int = 0

    private fun startGroupPreview(
        key: String,
        title: String,
        loadStreams: suspend () -> List<LiveStreamEntity>
    ) {
        // The counter is bumped before cancelling because cancel is cooperative. A job that is
        // already finishing is then rejected by the sequence checks below.
        val seq = ++groupPreviewSeq
        groupPreviewJob?.cancel()
        _state.update {
            it.copy(groupPreview = LiveGroupPreview(key = key, title = title, isLoading = true, channels = emptyList()))
        }
        groupPreviewJob = viewModelScope.launch {
            val channels = try {
                previewChannels(loadStreams())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            // A newer preview has replaced this one; drop the result.
            if (seq != groupPreviewSeq) return@launch
            _state.update { current ->
                if (seq != groupPreviewSeq) return@update current
                val preview = current.groupPreview ?: return@update current
                if (preview.key != key) return@update current
                current.copy(
                    groupPreview = preview.copy(isLoading = false, channels = channels)
                )
            }
        }
    }

    private suspend fun previewChannels(streams: List<LiveStreamEntity>): List<LiveGroupPreviewChannel> {
        if (streams.isEmpty()) return emptyList()
        val currentEpg = currentProgrammesForPreview(streams)
        return streams.map { stream ->
            val p = currentEpg[stream.stream_id]
            LiveGroupPreviewChannel(
                streamId = stream.stream_id,
                name = stream.name,
                currentTitle = p?.title?.takeIf { it.isNotBlank() },
                startUtc = p?.start_utc,
                endUtc = p?.end_utc
            )
        }
    }

    private suspend fun currentProgrammesForPreview(
        streams: List<LiveStreamEntity>
    ): Map<Long, EpgProgramEntity> {
        // Without a repository, channels still show, just without programmes.
        val epg = epgRepository ?: return emptyMap()
        val settings = settingsRepository.load()
        // Stream ids grouped by timezone offset, then by EPG channel key.
        val grouped = HashMap<Long, HashMap<String, ArrayList<Long>>>()
        for (stream in streams) {
            val epgKey = EpgChannelOverrides
                .resolveChannelEpgKey(stream, settings.epgChannelIdOverrides)
            // Streams without a key get no programme.
            if (epgKey.isBlank()) continue
            val offset = EpgTimezoneOffsets.resolveOffsetMs(
                stream,
                settings.epgChannelTimezoneOffsets,
                settings.epgCategoryTimezoneOffsets
            )
            // Streams are grouped so each offset needs one query, and streams sharing a key share
            // one programme.
            grouped.getOrPut(offset) { HashMap() }
                .getOrPut(epgKey) { ArrayList() }
                .add(stream.stream_id)
        }
        if (grouped.isEmpty()) return emptyMap()
        val nowUtc = System.currentTimeMillis()
        val byStream = HashMap<Long, EpgProgramEntity>()
        for ((offset, channels) in grouped) {
            val keys = channels.keys.toList()
            val byKey = try {
                // The lookup time is moved back by the offset, and each result goes through shift
                // with that same offset. For example, an offset of 3_600_000 at 10:00 UTC looks up
                // 09:00.
                epg.currentForChannels(keys, nowUtc - offset)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyMap()
            }
            for ((epgKey, raw) in byKey) {
                val shifted = EpgTimezoneOffsets.shift(raw, offset)
                for (streamId in channels[epgKey] ?: continue) {
                    byStream[streamId] = shifted
                }
            }
        }
        return byStream
    }
}
