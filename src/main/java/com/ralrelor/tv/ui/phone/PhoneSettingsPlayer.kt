/*
 * Shows the player settings from state.player. Each edit goes to a SettingsViewModel update call,
 * and savePlayerSettings writes them when Save is pressed; p.saving disables the button in the
 * meantime. The picture mode does not use the view-model: it is read with
 * rememberVideoPresentationMode and written straight to the settings repository in a coroutine.
 * The text size comes from state.display and goes through updateTvTextSizeTier. The Subtitles tab
 * uses the same edit-then-save pattern, with its own saving flag and status.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.Text
import com.ralrelor.tv.core.settings.LiveTvEngine
import com.ralrelor.tv.core.settings.TvTextSizeTier
import com.ralrelor.tv.core.settings.VideoPresentationMode
import com.ralrelor.tv.ui.player.rememberVideoPresentationMode
import com.ralrelor.tv.ui.player.setVideoPresentationMode
import com.ralrelor.tv.ui.settings.SettingsUiState
import com.ralrelor.tv.ui.settings.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * These are stored tier ids. The label capitalises only the first letter, so "medium" shows as
 * "Medium".
 */
private val BUFFER_TIERS = listOf("small", "medium", "large")

/**
 * The Player tab: engine, failover, buffers, user agent, decoder and timings (saved with Save),
 * and the picture and text size (saved at once).
 */
@Composable
internal fun PhoneSettingsPlayer(vm: SettingsViewModel, state: SettingsUiState) {
    val p = state.player
    val scope = rememberCoroutineScope()
    // Read through a delegate, so a change to the stored mode recomposes the picture choice.
    val presentation by rememberVideoPresentationMode()
    // Remembered per view-model instance, so recompositions reuse the same repository and a new vm
    // picks up its own.
    val settingsRepository = remember(vm) { vm.core.settingsRepository }
    SettingsTabColumn {
        SectionHeader("Playback")
        SettingsChoice("Live TV engine", LiveTvEngine.entries, p.liveTvEngine, { it.displayLabel }, vm::updateLiveTvEngine)
        SettingsSwitch("Prefer the software decoder", p.preferSoftwareDecoder, onChange = vm::updatePreferSoftwareDecoder)
        SettingsTextField("Xtream user agent", p.xtreamUserAgent, onChange = vm::updateXtreamUserAgent)
        SettingsNumberField("Player timeout (seconds)", p.playerTimeoutSeconds, vm::updatePlayerTimeoutSeconds)
        SettingsNumberField("Show channel info for (seconds)", p.infoDisplaySeconds, vm::updatePlayerInfoDisplaySeconds)
        SettingsSwitch("Warn when the connection limit is reached", p.maxConnectionsWarningEnabled, onChange = vm::updateMaxConnectionsWarningEnabled)
        SettingsSwitch("Developer mode", p.developerMode, onChange = vm::updateDeveloperMode)

        SectionHeader("Buffers")
        // The current tier must equal one of these strings exactly for the choice to match it.
        SettingsChoice("Live buffer", BUFFER_TIERS, p.livePlaybackBufferTier, { it.replaceFirstChar(Char::uppercase) }, vm::updateLiveBufferTier)
        SettingsChoice("Movie and series buffer", BUFFER_TIERS, p.vodPlaybackBufferTier, { it.replaceFirstChar(Char::uppercase) }, vm::updateVodBufferTier)
        SettingsSwitch("Live timeshift", p.liveTimeshiftEnabled, onChange = vm::updateLiveTimeshiftEnabled)
        SettingsNumberField("Live disk buffer (MB)", p.liveDiskBufferMb, vm::updateLiveDiskBufferMb)

        SectionHeader("Stream failover")
        SettingsSwitch("Switch to another source when a stream fails", p.failoverEnabled, onChange = vm::updateFailoverEnabled)
        SettingsNumberField("Buffering events before switching", p.failoverBufferThreshold, vm::updateFailoverBufferThreshold)
        SettingsNumberField("Within (seconds)", p.failoverBufferWindowSeconds, vm::updateFailoverBufferWindowSeconds)
        SettingsNumberField("Load timeout (seconds)", p.failoverLoadTimeoutSeconds, vm::updateFailoverLoadTimeoutSeconds)

        Button(onClick = vm::savePlayerSettings, enabled = !p.saving) { Text("Save") }
        SettingsStatus(p.status)

        SectionHeader("Display")
        // The scope belongs to this composition, so a write still running when the tab leaves
        // composition is cancelled.
        SettingsChoice("Picture", VideoPresentationMode.entries, presentation, { it.displayLabel }) { mode ->
            scope.launch { setVideoPresentationMode(settingsRepository, mode) }
        }
        SettingsChoice("Text size", TvTextSizeTier.entries, state.display.textSizeTier, { it.displayLabel }, vm::updateTvTextSizeTier)
    }
}

/** The Subtitles tab: default language and the OpenSubtitles login. */
@Composable
internal fun PhoneSettingsSubtitles(vm: SettingsViewModel, state: SettingsUiState) {
    val s = state.subtitles
    SettingsTabColumn {
        SettingsTextField("Default subtitle language", s.defaultLanguage, onChange = vm::updateSubtitleLanguage)
        SectionHeader("OpenSubtitles")
        SettingsTextField("Username", s.opensubtitlesUsername, onChange = vm::updateOpensubtitlesUsername)
        SettingsTextField("Password", s.opensubtitlesPassword, secret = true, onChange = vm::updateOpensubtitlesPassword)
        // Disabled while s.saving is set, so a second save cannot start until the first finishes.
        Button(onClick = vm::saveSubtitleSettings, enabled = !s.saving) { Text("Save") }
        SettingsStatus(s.status)
    }
}
