package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.epg.ChannelMapRepository
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.epg.RalreLorEpgFallback
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
    private val downloads: DownloadRepository? = null,
    private val epgRepository: EpgRepository? = null,
    private val channelMap: ChannelMapRepository? = null,
    private val omniEpgFallback: RalreLorEpgFallback? = null,
) : ViewModel() {

    companion object {
        const val ALL_CATEGORY_ID = -1_000_000L
        private const val EPG_SUGGEST_TAG = "EpgSuggest"
        const val USER_PLAYLIST_CATEGORY_ID = -1_000_002L
    }

    @Volatile
    private var autoplayAttempted = false
    private var groupPreviewJob: Job? = null
    private var groupPreviewSeq = 0
    private var maxConnBannerJob: Job? = null
    private var maxConnCheckInFlight = false
    private var maxConnCooldownUntilMs = 0L
    private var nowNextRefreshJob: Job? = null
    private var playlistChosenByUser = false
    private var refreshSeq = 0

    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    private val _epgSourceSuggestion = MutableStateFlow<EpgSourceSuggestion?>(null)
    val epgSourceSuggestion: StateFlow<EpgSourceSuggestion?> = _epgSourceSuggestion.asStateFlow()

    /** Tvg ids rejected during this session; kept in memory only. */
    private val sessionRejectedTvgIds = HashSet<String>()

    init {
        PerfLog.event("LiveViewModel.init")
        refreshLists()
        // The first value collected also passes distinctUntilChanged, so a refresh follows the one
        // above. After that, only a change of showAdult refreshes the lists.
        viewModelScope.launch {
            settingsRepository.settingsFlow
                .map { it.showAdult }
                .distinctUntilChanged()
                .collect { refreshLists() }
        }
    }

    fun refreshLists(adoptPersistedPlaylist: Boolean = false, replaceStreams: Boolean = true) {
        val sw = PerfLog.start("LiveViewModel.refreshLists")
        // Each call takes a new sequence number, so only the most recent call's coroutine reaches
        // publishGroupIcons.
        val seq = ++refreshSeq
        viewModelScope.launch {
            // A newer refreshLists call supersedes this one.
            if (seq != refreshSeq) {
                sw.end("superseded")
                return@launch
            }
            publishGroupIcons()
            sw.end("adoptPersistedPlaylist=$adoptPersistedPlaylist replaceStreams=$replaceStreams")
        }
    }

    fun setGroupIcon(categoryId: Long, icon: String) {
        viewModelScope.launch {
            // Resolve the playlist from the persisted lastPlaylistId first, then from the current
            // selection. If neither exists, the icon change is dropped.
            val playlistId = settingsRepository.load().lastPlaylistId
                ?: _state.value.selectedPlaylistId
                ?: return@launch
            setGroupIcon(playlistId, categoryId, icon)
        }
    }

    fun resetGroupIcon(categoryId: Long) {
        viewModelScope.launch {
            val playlistId = settingsRepository.load().lastPlaylistId
                ?: _state.value.selectedPlaylistId
                ?: return@launch
            resetGroupIcon(playlistId, categoryId)
        }
    }

    fun setGroupIcon(playlistId: String, categoryId: Long, icon: String) {
        viewModelScope.launch {
            // Patch settings before publishing, so the published icons include this change.
            settingsRepository.patch { settings ->
                settings.withGroupIcon(playlistId, categoryId, icon)
            }
            publishGroupIcons()
        }
    }

    fun resetGroupIcon(playlistId: String, categoryId: Long) {
        viewModelScope.launch {
            // The category's EPG channel ids and name are handed to the reset so settings can work
            // out what the icon reverts to.
            val epgChannelIds = liveRepository.listStreams(playlistId, categoryId).map { it.epg_channel_id }
            // Look the name up in the playlist's own categories first, then in the current ones.
            val categoryName = _state.value.categoriesByPlaylist[playlistId].orEmpty()
                .firstOrNull { it.category_id == categoryId }?.category_name
                ?: _state.value.categories.firstOrNull { it.category_id == categoryId }
                    .let { fallback -> if (fallback != null) fallback.category_name else "" }
            // Patch settings before publishing, so the published icons reflect the reset.
            settingsRepository.patch { settings ->
                settings.withGroupIconReset(playlistId, categoryId, epgChannelIds, categoryName)
            }
            publishGroupIcons()
        }
    }
}
