package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveViewModel @Inject constructor(
    internal val liveRepository: LiveRepository,
    internal val settingsRepository: SettingsRepository,
) : ViewModel() {
    internal val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    private var nowNextRefreshJob: Job? = null
    private var maxConnBannerJob: Job? = null
    private var maxConnCooldownUntilMs: Long = 0L
    private var maxConnCheckInFlight: Boolean = false

    companion object

    /** Called on live playback trouble. Checks how many connections are in use
     * against the account's cap and, if the cap is reached, shows the warning banner.
     * Throttled by a cooldown and an in-flight flag; skipped during timeshift. */
    fun onLivePlaybackTrouble() {
        val now = System.currentTimeMillis()
        // In-flight and cooldown are checked before timeshift, so a skipped timeshift call leaves
        // both untouched.
        if (maxConnCheckInFlight || now < maxConnCooldownUntilMs) return
        if (_state.value.timeshift) return
        // Set before launching so calls arriving before the coroutine runs are dropped; the
        // finally block clears it on every exit, including the early return and cancellation.
        maxConnCheckInFlight = true
        viewModelScope.launch {
            try {
                val settings = settingsRepository.load()
                if (!settings.maxConnectionsWarningEnabled) {
                    // Warning is switched off — skip the check but still apply the cooldown.
                    maxConnCooldownUntilMs = System.currentTimeMillis() + 600_000L
                    return@launch
                }
                val activeId = _state.value.selectedPlaylistId ?: settings.lastPlaylistId
                // A failed check counts as no over-limit report and gets the normal cooldown.
                val status = runCatching { liveRepository.checkAccountConnections(activeId) }.getOrNull()
                // Taken after the network call, so the cooldown counts from when the check
                // finished.
                val checkedAt = System.currentTimeMillis()
                if (status != null && status.exceeded) {
                    val who = status.accountLabel
                    val active = status.activeConnections
                    val max = status.maxConnections
                    val text = "\u201c$who\u201d has reached its maximum number of active connections " +
                        "($active/$max). Live streams may keep dropping until a connection is freed."
                    _state.update { it.copy(maxConnectionsBanner = text) }
                    // Longer cooldown after a warning so the check doesn't loop.
                    maxConnCooldownUntilMs = checkedAt + 600_000L + 60_000L
                    // Cancel the previous timer so an older one can't clear this new banner early.
                    maxConnBannerJob?.cancel()
                    maxConnBannerJob = viewModelScope.launch {
                        delay(60_000L)
                        _state.update { it.copy(maxConnectionsBanner = null) }
                    }
                } else {
                    // No over-limit report — still apply the cooldown.
                    maxConnCooldownUntilMs = checkedAt + 600_000L
                }
            } finally {
                maxConnCheckInFlight = false
            }
        }
    }

    /**
     * Record [stream] as recently played in settings, then refresh the lists.
     */
    private fun recordRecentlyPlayed(stream: LiveStreamEntity) {
        viewModelScope.launch {
            settingsRepository.patch { settings ->
                settings.recentlyPlayedUpdate(stream)
            }
            // Runs only after the settings patch has completed.
            refreshLists()
        }
    }

    /** Resolve the catch-up URL for [stream] between [startUtc] and [endUtc] (seconds) and set it on
     *  [LiveUiState.playUrl] so the player can open it. */
    fun playCatchup(
        stream: LiveStreamEntity,
        startUtc: Long,
        endUtc: Long,
        programmeTitle: String? = null,
        programmeDescription: String? = null,
    ) {
        // Catch-up needs the CATCHUP license permission.
        if (!com.ralrelor.tv.core.license.LicensePermissions.requireOrEmit("CATCHUP")) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            val result = runCatching {
                // The selected playlist wins over the last saved one.
                val activeId = _state.value.selectedPlaylistId
                    ?: settingsRepository.load().lastPlaylistId
                liveRepository.resolveCatchupUrl(activeId, stream.stream_id, startUtc, endUtc)
            }
            result.onSuccess { url ->
                _state.update { curr ->
                    curr.copy(
                        loading = false,
                        playUrl = url,
                        playHeaders = headersFor(stream),
                        playIsCatchup = true,
                        playProgrammeTitle = programmeTitle,
                        playProgrammeDescription = programmeDescription,
                        playWindowStartMs = startUtc * 1000L,
                        playWindowEndMs = endUtc * 1000L,
                        playLabel = "${stream.name} (catch-up)",
                        playPosterUrl = stream.stream_icon,
                        playStreamId = stream.stream_id,
                        playCategoryId = curr.selectedCategoryId ?: stream.category_id,
                        playEpoch = curr.playEpoch + 1,
                        playNowTitle = null,
                        playNowStartMs = null,
                        playNowEndMs = null,
                        playNextTitle = null,
                        playNextStartMs = null,
                        playNextEndMs = null,
                        playResumePositionMs = null,
                        epgListings = emptyList(),
                        timeshiftStartMs = null,
                    )
                }
            }
            // Always clears loading; falls back to a fixed message when the exception has none.
            result.onFailure { e ->
                _state.update { curr -> curr.copy(loading = false, error = e.message ?: "Catch-up failed") }
            }
        }
    }

    /** Stops the now/next refresh and clears the current playback state. */
    fun clearPlayUrl() {
        nowNextRefreshJob?.cancel()
        nowNextRefreshJob = null
        _state.update {
            it.copy(
                playUrl = null,
                playIsCatchup = false,
                playProgrammeTitle = null,
                playProgrammeDescription = null,
                playWindowStartMs = null,
                playWindowEndMs = null,
                playLabel = null,
                playPosterUrl = null,
                playStreamId = null,
                playCategoryId = null,
                playNowTitle = null,
                playNowStartMs = null,
                playNowEndMs = null,
                playNextTitle = null,
                playNextStartMs = null,
                playNextEndMs = null,
                playResumePositionMs = null,
                playWarmupAt = null,
                playHeaders = emptyMap(),
            )
        }
    }

    /**
     * Cycle to the adjacent channel in the current stream list, wrapping
     * at the ends. A negative [direction] moves back, a positive one forward.
     * Starts the chosen channel through [play].
     */
    fun zap(direction: Int) {
        val s = _state.value
        val list = s.streams
        if (list.isEmpty()) return
        // Gives -1 when nowPlayingStreamId is null or not in the current list.
        val idx = list.indexOfFirst { it.stream_id == s.nowPlayingStreamId }
        val n = list.size
        // When nothing in the list is playing, backward starts at the last channel and forward (or
        // zero) at the first.
        val target = if (idx < 0) (if (direction < 0) n - 1 else 0)
        else ((idx + direction) % n + n) % n
        play(list[target])
    }

}
