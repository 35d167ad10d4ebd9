package com.ralrelor.tv.ui.live

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.ChannelMapRepository
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.settings.EpgChannelOverrides
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(
    private val channelMap: ChannelMapRepository?,
    private val epgRepository: EpgRepository?,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(LiveUiState())

    private val _epgSourceSuggestion = MutableStateFlow<EpgSourceSuggestion?>(null)

    /** tvg-ids dismissed this session; in memory only. */
    private val sessionRejectedTvgIds = HashSet<String>()

    /**
     * Resolves whether [stream] should be offered an EPG-source suggestion:
     * its tvg-id must map to a source in the channel map, that source must not
     * already be an enabled custom source, and the EPG must have neither a
     * current nor an upcoming programme for the channel. Returns null when
     * there is nothing to suggest.
     */
    private suspend fun resolveEpgSuggestion(
        stream: LiveStreamEntity,
    ): EpgSourceSuggestion? {
        val map = channelMap ?: run {
            Log.d("EpgSuggest", "resolve: no channelMap repo for '${stream.name}'")
            return null
        }
        val repo = epgRepository ?: run {
            Log.d("EpgSuggest", "resolve: no epgRepository for '${stream.name}'")
            return null
        }
        val settings = settingsRepository.load()
        // An override from settings may replace the stream's own EPG key.
        val tvgId = EpgChannelOverrides.resolveChannelEpgKey(
            stream,
            settings.epgChannelIdOverrides,
        )
        if (tvgId.isBlank()) {
            Log.d("EpgSuggest", "resolve: blank tvg-id for '${stream.name}'")
            return null
        }
        val sourceUrl = map.sourceFor(tvgId)
        Log.d(
            "EpgSuggest",
            "resolve: '${stream.name}' tvgId='$tvgId' mapped=${sourceUrl ?: "<none>"} (mapSize=${map.size})",
        )
        if (sourceUrl == null) return null
        // Skip sources the user already has enabled.
        val alreadyConfigured = settings.epgCustomSources.any {
            // Disabled sources don't count, so a source that is present but switched off is still
            // suggested; URLs match case-insensitively.
            it.enabled && it.url.equals(sourceUrl, ignoreCase = true)
        }
        if (alreadyConfigured) {
            Log.d("EpgSuggest", "resolve: source already configured for '${stream.name}' -> $sourceUrl")
            return null
        }
        val epgOffsetMs = EpgTimezoneOffsets.resolveOffsetMs(
            stream,
            settings.epgChannelTimezoneOffsets,
            settings.epgCategoryTimezoneOffsets,
        )
        val nowMs = System.currentTimeMillis()
        // A failing lookup is treated as "no current programme", so an EPG error leads toward a
        // suggestion rather than suppressing it.
        val hasCurrent = runCatching {
            // The offset is subtracted from the wall clock so the lookup runs in the EPG's own
            // time frame; with an offset of 3,600,000 ms the guide is queried as of one hour
            // before now.
            repo.currentForChannels(listOf(tvgId), nowMs - epgOffsetMs)
        }.getOrDefault(emptyMap()).containsKey(tvgId)
        if (hasCurrent) {
            Log.d("EpgSuggest", "resolve: '${stream.name}' has a current programme, skipping")
            return null
        }
        val upcoming = runCatching {
            // A limit of 1 is enough because only whether any upcoming programme exists matters.
            repo.upcomingFor(tvgId, nowMs - epgOffsetMs, 1)
        }.getOrDefault(emptyList())
        if (upcoming.isNotEmpty()) {
            Log.d("EpgSuggest", "resolve: '${stream.name}' has an upcoming programme, skipping")
            return null
        }
        Log.d("EpgSuggest", "resolve: SUGGEST '${stream.name}' -> $sourceUrl")
        return EpgSourceSuggestion(stream, tvgId, sourceUrl)
    }

    /**
     * Auto-prompt path: unless the user opted out of suggestions, publishes a
     * suggestion for [stream] only if its tvg-id wasn't rejected this session
     * and [stream] is still the channel on screen when the async resolution
     * completes.
     */
    private fun maybeAutoSuggestEpgSource(stream: LiveStreamEntity) {
        // Returning early skips launching a coroutine whose resolution would return null anyway.
        if (channelMap == null) return
        viewModelScope.launch {
            val settings = settingsRepository.load()
            if (settings.epgSuggestNeverAsk) {
                Log.d("EpgSuggest", "auto: suppressed (never-ask) for '${stream.name}'")
                return@launch
            }
            val suggestion = resolveEpgSuggestion(stream) ?: return@launch
            // Session rejections are checked only after resolving, because the tvg-id comes from
            // the override-aware resolution.
            if (suggestion.tvgId in sessionRejectedTvgIds) {
                Log.d("EpgSuggest", "auto: '${suggestion.tvgId}' rejected this session")
                return@launch
            }
            // Still on the same channel? (Zap-away during the async window.)
            if (_state.value.nowPlayingStreamId != stream.stream_id) {
                Log.d("EpgSuggest", "auto: channel changed before prompt for '${stream.name}'")
                return@launch
            }
            Log.d("EpgSuggest", "auto: showing prompt for '${stream.name}'")
            _epgSourceSuggestion.value = suggestion
        }
    }

    /**
     * On-demand check for the long-press menu: ignores never-ask and session
     * rejections. [onResult] gets null when there's nothing to suggest.
     */
    fun checkEpgSourceSuggestion(
        stream: LiveStreamEntity,
        onResult: (EpgSourceSuggestion?) -> Unit,
    ) {
        Log.d("EpgSuggest", "check: long-press on '${stream.name}' (channelMap=${channelMap != null})")
        // Here onResult runs synchronously; otherwise it runs later, once the coroutine completes.
        if (channelMap == null) {
            onResult(null)
            return
        }
        viewModelScope.launch {
            val suggestion = resolveEpgSuggestion(stream)
            Log.d("EpgSuggest", "check: result for '${stream.name}' -> ${suggestion?.sourceUrl ?: "<no suggestion>"}")
            onResult(suggestion)
        }
    }

    /** Dismisses the prompt; [remember] suppresses its tvg-id for the rest of the session. */
    fun dismissEpgSourceSuggestion(remember: Boolean) {
        // The tvg-id is read before the next line clears the prompt; reversing the order would
        // leave nothing to remember.
        if (remember) _epgSourceSuggestion.value?.tvgId?.let { sessionRejectedTvgIds.add(it) }
        _epgSourceSuggestion.value = null
    }

    /** "Don't ask again": hides the current prompt and persists the opt-out. */
    fun setEpgSuggestNeverAsk() {
        // The prompt is hidden at once, without waiting for the persisted setting to be written.
        _epgSourceSuggestion.value = null
        viewModelScope.launch { settingsRepository.patch { it.copy(epgSuggestNeverAsk = true) } }
    }

}
