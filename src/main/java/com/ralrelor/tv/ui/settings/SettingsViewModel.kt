package com.ralrelor.tv.ui.settings

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.LiveTvEngine
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.TvTextSizeTier
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val core: RalreLorCore) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    @Volatile
    private var initialLoadStarted = false

    private var pendingInstallApkPath: String? = null

    init {
        PerfLog.event("SettingsViewModel.init")
    }

    /**
     * Loads settings from the store and then the license snapshot, only on the first call.
     */
    fun ensureLoaded() {
        // The flag is set before the coroutine starts, so calls made while loading also return. It
        // is never reset; later refreshes go through reloadFromStore.
        if (initialLoadStarted) return
        initialLoadStarted = true
        viewModelScope.launch {
            val stopwatch = PerfLog.start("SettingsViewModel.ensureLoaded")
            // u0 stays 0 while PerfLog is disabled; elapsed time is logged only when it is
            // enabled.
            var u0 = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            loadFromStore()
            if (PerfLog.enabled) Log.d("OMPerf", "SettingsViewModel.loadFromStore took ${SystemClock.uptimeMillis() - u0}ms")
            u0 = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            refreshLicenseSnapshot()
            if (PerfLog.enabled) Log.d("OMPerf", "SettingsViewModel.refreshLicenseSnapshot took ${SystemClock.uptimeMillis() - u0}ms")
            stopwatch.stop()
        }
    }

    /**
     * Reloads settings from the store.
     */
    fun reloadFromStore() {
        viewModelScope.launch {
            loadFromStore()
        }
    }

    internal suspend fun loadFromStore() {
        val s = core.settingsRepository.load()
        // EPG fields come only from the first endpoint. With no endpoints, EPG is shown enabled,
        // with an empty URL and priority 0.
        val ep = s.endpoints.firstOrNull()
        val identity = core.licenseRepository.deviceIdentity()
        // The store and identity reads finish before update, so the update block works only on
        // values already read. update may run the block again if state changed meanwhile.
        _state.update { st ->
            val accountOptions = buildAccountOptions(s)
            // Keep the current selection only while it still names a known playlist.
            val selectedPlaylistId = st.groups.selectedPlaylistId
                ?.takeIf { id -> accountOptions.any { it.playlistId == id } }
                ?: s.lastPlaylistId
                ?: accountOptions.firstOrNull()?.playlistId
            // The id breaks ties between playlists with the same endpoint and label, so the order
            // does not depend on stored order.
            val userPlaylistsSorted = s.userPlaylists.sortedWith(
                compareBy({ it.endpointId }, { it.label }, { it.id }),
            )
            // Arguments to the nested copy calls are positional, so they bind by the state
            // classes' parameter order. Reordering those parameters would silently shift values of
            // the same type.
            st.copy(
                endpoints = s.endpoints,
                lastPlaylistId = s.lastPlaylistId,
                motherboardUuid = identity.motherboardUuid,
                mac = identity.mac,
                epg = st.epg.copy(
                    ep?.epgEnabled ?: true,
                    ep?.epgUrl ?: "",
                    ep?.epgPriority ?: 0,
                    s.epgCustomSources,
                    s.epgAutoUpdateEnabled,
                    s.epgAutoUpdateTimeLocal,
                    s.epgAutoUpdateIntervalHours,
                    s.epgDownloadOnLaunch,
                    s.epgRetentionDaysPast,
                    s.epgRetentionDaysFuture,
                    s.epgDownloadTimeoutSeconds,
                    s.omniEpgFallbackEnabled,
                    sourceLastUpdated = s.epgSourceLastUpdated,
                ),
                subtitles = st.subtitles.copy(
                    s.defaultSubtitleLanguage,
                    s.opensubtitlesUsername,
                    s.opensubtitlesPassword,
                ),
                player = st.player.copy(
                    s.playbackInfoDisplaySeconds,
                    s.playerTimeoutSeconds,
                    s.livePlaybackBufferTier,
                    s.vodPlaybackBufferTier,
                    s.liveTimeshiftEnabled,
                    s.liveDiskBufferMb,
                    s.xtreamUserAgent,
                    s.developerMode,
                    s.preferSoftwareDecoder,
                    LiveTvEngine.fromStorageId(s.liveTvEngine),
                    s.streamFailoverEnabled,
                    s.streamFailoverBufferThreshold,
                    s.streamFailoverBufferWindowSeconds,
                    s.streamFailoverLoadTimeoutSeconds,
                    s.maxConnectionsWarningEnabled,
                ),
                display = st.display.copy(
                    TvTextSizeTier.fromStorageId(s.tvTextSizeTier),
                    s.tvShowClock,
                    s.tvReturnToCurrentLiveGroupAfterExtendedPlayback,
                ),
                recordings = st.recordings.copy(
                    s.cloudSaveEnabled,
                    s.cloudAutoUploadRecordings,
                    s.cloudAutoUploadVod,
                    s.cloudMaxTotalSizeMb,
                    s.cloudWifiOnly,
                    s.vodRetryOnError,
                ),
                cloudBackupPassword = st.cloudBackupPassword.copy(
                    configured = core.cloudBackupPasswordConfigured(),
                ),
                groups = st.groups.copy(
                    accountOptions,
                    selectedPlaylistId,
                    buildGroupBlock(s, selectedPlaylistId),
                    userPlaylistsSorted,
                ),
            )
        }
    }

    /** Joins the non-blank endpoint and playlist labels, falling back to the playlist id. */
    private fun labelFor(ep: XtreamEndpointEntry, pl: XtreamPlaylistEntry): String {
        // Blank labels are dropped, so "Home" and "Sports" give "Home · Sports", while "Home" and
        // " " give "Home". If both are blank, the playlist id is used.
        val joined = listOfNotNull(
            ep.label.takeIf { it.isNotBlank() },
            pl.label.takeIf { it.isNotBlank() },
        ).joinToString(" \u00b7 ")
        return joined.ifBlank { pl.id }
    }

    /**
     * This makes one option per playlist across all endpoints, in stored order. The first option
     * is the last fallback for the selection.
     */
    private fun buildAccountOptions(s: AppSettings): List<AccountOption> =
        s.endpoints.flatMap { ep ->
            ep.playlists.map { pl ->
                AccountOption(pl.id, ep.id, labelFor(ep, pl))
            }
        }

    private fun buildGroupBlock(s: AppSettings, playlistId: String?): GroupLayoutBlock? {
        if (playlistId.isNullOrBlank()) return null
        // The layout is looked up under the ids returned here, which may differ from the selected
        // playlist. If they cannot be resolved, no group block is shown.
        val (layoutPlaylistId, libraryId) = SettingsNormalizer.effectiveLayoutIds(s, playlistId) ?: return null
        val ep = s.endpoints.firstOrNull { it.id == libraryId } ?: return null
        val pl = ep.playlists.firstOrNull { it.id == layoutPlaylistId } ?: return null
        // With no saved layout, nothing is hidden and the category order list is empty.
        val layout = s.liveGroupLayouts.firstOrNull {
            it.playlistId == layoutPlaylistId && it.libraryId == libraryId
        }
        return GroupLayoutBlock(
            layoutPlaylistId,
            libraryId,
            labelFor(ep, pl),
            layout?.hiddenCategories ?: emptyList(),
            layout?.hiddenChannels ?: emptyList(),
            layout?.categoryOrder ?: emptyList(),
        )
    }

}
