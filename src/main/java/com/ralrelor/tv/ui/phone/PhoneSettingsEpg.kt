/*
 * Renders the guide settings from the state's epg block and passes each edit straight to a
 * SettingsViewModel update call, so the screen keeps no state of its own. Custom sources are
 * edited by id, and their last-update times are looked up under a "custom:" key. The three buttons
 * either save with or without a refresh, or refresh alone, and each entry of lastResults is then
 * shown as one line built by resultLine, which maps the source id back to a label from the
 * settings.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.epg.EpgRefreshResult
import com.ralrelor.tv.ui.settings.SettingsUiState
import com.ralrelor.tv.ui.settings.SettingsViewModel
import java.text.DateFormat
import java.util.Date

/**
 * The EPG tab: the playlist's own guide, custom XMLTV sources, refresh with per-source results,
 * retention and schedule, and the fallback guide.
 */
@Composable
internal fun PhoneSettingsEpg(vm: SettingsViewModel, state: SettingsUiState) {
    val epg = state.epg
    SettingsTabColumn {
        SectionHeader("Playlist guide")
        SettingsSwitch("Use the playlist's guide", epg.endpointEpgEnabled, onChange = vm::updateEndpointEpgEnabled)
        SettingsTextField("Guide URL", epg.endpointEpgUrl, onChange = vm::updateEndpointEpgUrl)
        SettingsNumberField("Priority", epg.endpointEpgPriority, vm::updateEndpointEpgPriority)

        SectionHeader("Custom XMLTV sources")
        epg.customSources.forEach { src ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each field passes a transform rather than a whole new entry, so the
                    // view-model applies copy to the entry it holds for src.id; only the one field
                    // changes and the others stay as stored.
                    SettingsTextField("Name", src.label) { v -> vm.updateCustomEpgSource(src.id) { it.copy(label = v) } }
                    SettingsTextField("XMLTV URL", src.url) { v -> vm.updateCustomEpgSource(src.id) { it.copy(url = v) } }
                    SettingsNumberField("Priority", src.priority) { v -> vm.updateCustomEpgSource(src.id) { it.copy(priority = v) } }
                    SettingsSwitch("Enabled", src.enabled) { v -> vm.updateCustomEpgSource(src.id) { it.copy(enabled = v) } }
                    // The stored value is treated as epoch seconds and multiplied by 1000 for
                    // Date's milliseconds, so 90 becomes 90,000 ms. A source with no entry under
                    // "custom:" plus its id shows no line.
                    epg.sourceLastUpdated["custom:${src.id}"]?.let { Text("Updated ${DateFormat.getDateTimeInstance().format(Date(it * 1000))}") }
                    TextButton(onClick = { vm.removeCustomEpgSource(src.id) }) { Text("Remove source") }
                }
            }
        }
        OutlinedButton(onClick = vm::addCustomEpgSource) { Text("Add XMLTV source") }

        SectionHeader("Schedule and retention")
        SettingsSwitch("Update automatically", epg.autoUpdateEnabled, onChange = vm::updateAutoUpdateEnabled)
        // The time is free text; no format check happens on this screen, so any check is left to
        // updateAutoUpdateTime or later code.
        SettingsTextField("Daily update time (HH:mm)", epg.autoUpdateTimeLocal, onChange = vm::updateAutoUpdateTime)
        SettingsNumberField("Update every (hours)", epg.autoUpdateIntervalHours, vm::updateAutoUpdateIntervalHours)
        SettingsSwitch("Download when the app starts", epg.downloadOnLaunch, onChange = vm::updateEpgDownloadOnLaunch)
        SettingsNumberField("Keep past days", epg.retentionDaysPast) { vm.updateRetentionPast(it) }
        SettingsNumberField("Keep future days", epg.retentionDaysFuture) { vm.updateRetentionFuture(it) }
        SettingsNumberField("Download timeout (seconds)", epg.downloadTimeoutSeconds) { vm.updateDownloadTimeoutSeconds(it) }

        SectionHeader("Fallback guide")
        SettingsSwitch("Use the fallback guide for channels without one", epg.omniFallbackEnabled, onChange = vm::updateOmniFallbackEnabled)
        TextButton(onClick = vm::resetOmniEpgThrottle) { Text("Reset fallback guide timer") }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Plain Save is disabled only by state.busy, so it stays available while a refresh
            // runs.
            Button(onClick = { vm.saveEpgSettings(false) }, enabled = !state.busy) { Text("Save") }
            // Saving with a refresh needs both flags to be idle, while Refresh now below checks
            // only refreshing and so can start while busy is set.
            OutlinedButton(onClick = { vm.saveEpgSettings(true) }, enabled = !state.busy && !epg.refreshing) { Text("Save and refresh") }
            OutlinedButton(onClick = vm::refreshEpg, enabled = !epg.refreshing) { Text("Refresh now") }
        }
        // The bar is indeterminate because no percentage is shown for a guide refresh.
        if (epg.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        SettingsStatus(state.message)
        epg.lastResults.forEach { Text(resultLine(state, it), style = MaterialTheme.typography.bodySmall) }
    }
}

/** One source's refresh result, named as in the settings (the URLs may carry credentials). */
private fun resultLine(state: SettingsUiState, r: EpgRefreshResult): String {
    // Custom sources must match "custom:<id>" exactly, while playlist guides match the prefix
    // "endpoint:<id>:". The trailing colon means endpoint "a" matches "endpoint:a:x" but not
    // "endpoint:ab:x". When neither matches, the raw source id is shown.
    val name = state.epg.customSources.firstOrNull { "custom:${it.id}" == r.sourceId }?.label
        ?: state.endpoints.firstOrNull { r.sourceId.startsWith("endpoint:${it.id}:") }?.label
        ?: r.sourceId
    // Failure is checked first, so a result with ok false reads as failed even if unchanged is
    // set. A null error reads "unknown error".
    return name + ": " + when {
        !r.ok -> "failed — ${r.error ?: "unknown error"}"
        r.unchanged -> "unchanged"
        else -> "${r.programmesInserted} programme(s)"
    }
}
