package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Members used here and declared in other parts:
//   suspend fun loadFromStore()
class SettingsViewModel : ViewModel() {
    private lateinit var core: RalreLorCore
    private lateinit var _state: MutableStateFlow<SettingsUiState>
    private val state: StateFlow<SettingsUiState> get() = _state

    fun resetOmniEpgThrottle() {
        viewModelScope.launch {
            // Zeroing the last-fetch time is the whole reset; any failure goes to the status line
            // instead of propagating.
            runCatching { core.settingsRepository.patch { it.copy(omniEpgLastFetchAt = 0L) } }
                .onSuccess { _state.update { it.copy(statusMessage = "RalreLor EPG timer cleared.") } }
                .onFailure { e ->
                    _state.update {
                        it.copy(statusMessage = "Could not clear the timer: ${e.message ?: "unknown error"}")
                    }
                }
        }
    }

    // ── EPG editor ────────────────────────────────────────────────

    fun updateRetentionPast(d: Int) = _state.update {
        // Negative day counts are clamped to 0.
        it.copy(epg = it.epg.copy(retentionPastDays = d.coerceAtLeast(0)))
    }

    fun updateRetentionFuture(d: Int) = _state.update {
        it.copy(epg = it.epg.copy(retentionFutureDays = d.coerceAtLeast(0)))
    }

    fun updateDownloadTimeoutSeconds(s: Int) = _state.update {
        // The timeout is never below 10 seconds, so an input of 5 is stored as 10.
        it.copy(epg = it.epg.copy(downloadTimeoutSeconds = s.coerceAtLeast(10)))
    }

    fun addCustomEpgSource() {
        // The licence caps how many custom sources may exist.
        val max = LicensePermissions.countedValue("EPG_SRC_COUNT_") ?: 0
        if (_state.value.epg.customSources.size >= max) {
            LicensePermissions.emitDenied()
            return
        }
        // The id comes from the clock, so two adds in the same millisecond get equal ids, and
        // remove or update then act on both entries.
        val fresh = EpgCustomSourceEntry(
            id = "src_${System.currentTimeMillis()}",
            label = "New source",
            url = "",
            enabled = true,
            everyHours = 0,
        )
        _state.update {
            it.copy(epg = it.epg.copy(customSources = it.epg.customSources + fresh))
        }
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    fun removeCustomEpgSource(id: String) {
        _state.update {
            it.copy(
                epg = it.epg.copy(
                    customSources = it.epg.customSources.filterNot { src -> src.id == id },
                ),
            )
        }
    }

    fun updateCustomEpgSource(id: String, transform: (EpgCustomSourceEntry) -> EpgCustomSourceEntry) {
        _state.update {
            it.copy(
                epg = it.epg.copy(
                    customSources = it.epg.customSources.map { src ->
                        if (src.id == id) transform(src) else src
                    },
                ),
            )
        }
    }

    fun saveEpgSettings(refresh: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(statusMessage = null, saving = true) }
            // The editor is read once, after the saving flag is set; edits made while the patch
            // runs are not part of this save.
            val editor = _state.value.epg
            core.settingsRepository.patch {
                it.copy(
                    epgDefaultVisibleRangeHours = editor.defaultVisibleRangeHours,
                    epgRetentionPastDays = editor.retentionPastDays,
                    epgRetentionFutureDays = editor.retentionFutureDays,
                    epgDownloadTimeoutSeconds = editor.downloadTimeoutSeconds,
                    epgShowChannelLogos = editor.showChannelLogos,
                    epgShowProgrammeThumbnails = editor.showProgrammeThumbnails,
                    epgShowProgressBar = editor.showProgressBar,
                    epgEnableReminders = editor.enableReminders,
                    epgReminderLeadTime = editor.reminderLeadTime,
                    epgUiMode = editor.uiMode,
                )
            }
            _state.update { it.copy(saving = false, statusMessage = "EPG settings saved.") }

            // The refresh starts only after the patch has returned, in the same coroutine.
            if (refresh) refreshEpg()
        }
    }

    fun refreshEpg() {
        viewModelScope.launch {
            _state.update {
                it.copy(statusMessage = null, epg = it.epg.copy(refreshing = true))
            }
            runCatching { core.refreshEpg() }
                .onSuccess { results ->
                    val ok = results.count { it.ok }
                    val total = results.size
                    val insertedTotal = results.sumOf { it.programmesInserted }
                    // An empty result while a sync is running means the request joined that pass.
                    val message = when {
                        // This check must come before the plain empty case; otherwise a request
                        // that joined a running sync would be reported as having no sources.
                        total == 0 && core.epgRepository.syncing.value ->
                            "EPG refresh already running — another pass was queued."
                        total == 0 ->
                            "No EPG sources configured."
                        // With 4 results of which 2 are unchanged, the message ends in "2
                        // unchanged."
                        results.count { it.unchanged } > 0 ->
                            "EPG refreshed: $ok/$total feed(s), $insertedTotal programme(s), ${results.count { it.unchanged }} unchanged."
                        else ->
                            "EPG refreshed: $ok/$total feed(s), $insertedTotal programme(s)."
                    }
                    _state.update {
                        it.copy(
                            statusMessage = message,
                            epg = it.epg.copy(
                                refreshing = false,
                                lastRefreshResults = results,
                            ),
                        )
                    }
                    loadFromStore()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            statusMessage = "EPG refresh failed — ${e.message ?: e.javaClass.simpleName}",
                            epg = it.epg.copy(refreshing = false),
                        )
                    }
                }
        }
    }
}
