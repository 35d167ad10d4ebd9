package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.epg.EpgRefreshResult
import kotlinx.coroutines.flow.MutableStateFlow

// Saves the EPG settings, optionally refreshes the guide data afterwards and
// reports the outcome. Also holds the result types that carry that outcome.
class SettingsViewModel(
    private val core: RalreLorCore,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())

    private suspend fun saveEpgSettingsInternal(refresh: Boolean, onDone: (String) -> Unit) {
        // Settings are read once here, so edits made while the patch runs are not saved.
        val epg = _state.value.epg

        // 1) Always save
        core.settingsRepository.patch { cfg ->
            cfg.copy(
                epg_txtxy_feed_urls = epg.epgTxtxyFeedUrls,
                epg_txtxy_range_hours = epg.epgTxtxyRangeHours,
                epg_txtxy_max_programmes = epg.epgTxtxyMaxProgrammes,
                epg_txtxy_request_timeout_seconds = epg.epgTxtxyRequestTimeoutSeconds.toDouble(),
                epg_txtxy_use_selected_streams = true,
                epg_txtxy_broadcaster_selections = EPG_REMOVED_BROADCASTER_SELECTIONS,
            )
        }

        // The patch has already run, so a skipped or failed refresh leaves the save in place.
        if (!refresh) {
            onDone("EPG settings saved.")
            return
        }

        // 2) Optional refresh
        val result = runCatching { core.refreshEpg() }
        result.onSuccess { refreshed ->
            val ok = refreshed.count { it.ok }
            // Totals span every feed, failed ones included: one feed ok with 120 programmes and
            // one failed with 0 give "Refreshed 1/2 feed(s), 120 programme(s)."
            val programmes = refreshed.sumOf { it.programmesInserted }
            loadFromStore()
            onDone("EPG saved. Refreshed $ok/${refreshed.size} feed(s), $programmes programme(s).")
        }
        // A failure without a message falls back to the exception's class name.
        result.onFailure { e ->
            onDone("EPG saved but refresh failed — ${e.message ?: e::class.java.simpleName}")
        }
    }

    /**
     * Both outcomes carry the same fields; only the subtype tells them apart.
     */
    private sealed class SaveSyncFinish {
        abstract val message: String
        abstract val epg: List<EpgRefreshResult>

        data class Partial(
            override val message: String,
            override val epg: List<EpgRefreshResult>,
        ) : SaveSyncFinish()

        data class Ok(
            override val message: String,
            override val epg: List<EpgRefreshResult>,
        ) : SaveSyncFinish()
    }
}
