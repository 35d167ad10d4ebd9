package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.LiveTvEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The update* handlers change only the in-memory state; saveSubtitleSettings writes subtitle
 * fields through core.settingsRepository.
 */
class SettingsViewModel(private val core: RalreLorCore) : ViewModel() {
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state




























    // -------------------------------------------------------------------------
    // Subtitle handlers
    // -------------------------------------------------------------------------

    fun updateSubtitleLanguage(value: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(language = value)) }
    }

    fun updateOpensubtitlesUsername(value: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(opensubtitlesUsername = value)) }
    }

    fun updateOpensubtitlesPassword(value: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(opensubtitlesPassword = value)) }
    }

    fun saveSubtitleSettings() {
        viewModelScope.launch {
            // Clearing status here keeps an earlier "Saved." from showing while this save runs.
            _state.update { it.copy(subtitles = it.subtitles.copy(saving = true, status = null)) }
            // Snapshot taken after the saving flag is set; edits arriving during the patch are not
            // in this write.
            val ui = _state.value.subtitles
            // Only the three subtitle fields are replaced; every other setting keeps its stored
            // value.
            core.settingsRepository.patch { settings ->
                settings.copy(
                    subtitleLanguage = ui.language,
                    opensubtitlesUsername = ui.opensubtitlesUsername,
                    opensubtitlesPassword = ui.opensubtitlesPassword,
                )
            }
            _state.update { it.copy(subtitles = it.subtitles.copy(saving = false, status = "Saved.")) }
            loadFromStore()
        }
    }

    // -------------------------------------------------------------------------
    // Player tab handlers
    // -------------------------------------------------------------------------

    fun updatePlayerInfoDisplaySeconds(value: Int) {
        // 0 is allowed here; e.g. 500 -> 300, -1 -> 0.
        val clamped = value.coerceIn(0, 300)
        _state.update { it.copy(player = it.player.copy(infoDisplaySeconds = clamped)) }
    }

    fun updatePlayerTimeoutSeconds(value: Int) {
        // Floor is 5, e.g. 2 -> 5, 900 -> 600.
        val clamped = value.coerceIn(5, 600)
        _state.update { it.copy(player = it.player.copy(timeoutSeconds = clamped)) }
    }

    fun updateLiveBufferTier(value: String) {
        // The match is exact and case-sensitive: "Large" or "" falls back to "small".
        val tier = if (value in listOf("small", "medium", "large")) value else "small"
        _state.update { it.copy(player = it.player.copy(liveBufferTier = tier)) }
    }

    fun updateVodBufferTier(value: String) {
        val tier = if (value in listOf("small", "medium", "large")) value else "small"
        _state.update { it.copy(player = it.player.copy(vodBufferTier = tier)) }
    }

    fun updateLiveTimeshiftEnabled(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(liveTimeshiftEnabled = value)) }
    }

    fun updateLiveDiskBufferMb(value: Int) {
        // Zero or negative input is stored as 0; positive input is clamped to 16..2048, e.g. 5 ->
        // 16, 4000 -> 2048, -3 -> 0.
        val clamped = when {
            value <= 0 -> 0
            else -> value.coerceIn(16, 2048)
        }
        _state.update { it.copy(player = it.player.copy(liveDiskBufferMb = clamped)) }
    }

    fun updateXtreamUserAgent(value: String) {
        _state.update { it.copy(player = it.player.copy(xtreamUserAgent = value)) }
    }

    // Failover knobs. Numeric values are clamped to fixed ranges. All of them
    // are license-gated: state only changes when the capability check passes.
    fun updateFailoverEnabled(value: Boolean) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        _state.update { it.copy(player = it.player.copy(failoverEnabled = value)) }
    }

    fun updateFailoverBufferThreshold(value: Int) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        // Runs only after the license check passes, e.g. 0 -> 1, 25 -> 20.
        val clamped = value.coerceIn(1, 20)
        _state.update { it.copy(player = it.player.copy(failoverBufferThreshold = clamped)) }
    }

    fun updateFailoverBufferWindowSeconds(value: Int) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        val clamped = value.coerceIn(15, 600)
        _state.update { it.copy(player = it.player.copy(failoverBufferWindowSeconds = clamped)) }
    }

    fun updateFailoverLoadTimeoutSeconds(value: Int) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        val clamped = value.coerceIn(2, 60)
        _state.update { it.copy(player = it.player.copy(failoverLoadTimeoutSeconds = clamped)) }
    }

    // Toggle the connection-cap warning overlay. No license gate.
    fun updateMaxConnectionsWarningEnabled(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(maxConnectionsWarningEnabled = value)) }
    }

    // Flip developer mode. No license gate.
    fun updateDeveloperMode(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(developerMode = value)) }
    }

    // Flip the software-decoder flag. No license gate.
    fun updatePreferSoftwareDecoder(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(preferSoftwareDecoder = value)) }
    }

    // Flip the Live TV playback engine. Selecting anything other than LIBVLC
    // is license-gated under CHANGE_PLAYER_ENGINE; switching back to LIBVLC
    // is always allowed.
    fun updateLiveTvEngine(value: LiveTvEngine) {
        // The short-circuit skips the license check entirely when LIBVLC is chosen, so no
        // permission prompt is emitted for that case.
        if (value != LiveTvEngine.LIBVLC &&
            !LicensePermissions.requireOrEmit("CHANGE_PLAYER_ENGINE")
        ) return
        _state.update { it.copy(player = it.player.copy(liveTvEngine = value)) }
    }

}
