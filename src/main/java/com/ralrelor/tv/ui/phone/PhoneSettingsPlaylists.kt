/*
 * Lists every playlist source as a card whose fields depend on its type. Edits go to
 * SettingsViewModel by endpoint id, and for Xtream accounts also by account id. Save and sync runs
 * through savePlaylistsAndSync while state.busy is set, and during that time the core's
 * syncProgressReporter flow drives a label and bar. A connection test is keyed by account id for
 * Xtream and by endpoint id otherwise, and the same key is used both to start a test and to read
 * its state. Account info is fetched by refreshPlaylistInfo and drawn by PlaylistInfoPanel from
 * state.playlistInfo.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.ui.settings.ConnectionTestState
import com.ralrelor.tv.ui.settings.SettingsUiState
import com.ralrelor.tv.ui.settings.SettingsViewModel
import java.text.DateFormat
import java.util.Date

/**
 * The Playlists tab: the Xtream / M3U / Stalker sources with their accounts, the active playlist,
 * connection tests, account info, and save-and-sync with its progress and summary.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PhoneSettingsPlaylists(vm: SettingsViewModel, state: SettingsUiState) {
    val progress by vm.core.syncProgressReporter.progress.collectAsState()
    SettingsTabColumn {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one add button per playlist type, and all of them are disabled while a save
            // or sync is busy.
            PlaylistType.entries.forEach { type ->
                OutlinedButton(onClick = { vm.addEndpoint(type) }, enabled = !state.busy) { Text("Add ${type.displayLabel}") }
            }
        }
        state.endpoints.forEach { ep -> EndpointCard(vm, state, ep) }
        if (state.endpoints.isEmpty()) Text("No playlist sources yet.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.savePlaylistsAndSync({}, null) }, enabled = !state.busy) { Text("Save and sync") }
            OutlinedButton(onClick = vm::refreshPlaylistInfo, enabled = !state.playlistInfo.loading) { Text("Account info") }
        }
        if (state.busy) {
            // Copied to a local val so the null check below can smart-cast; a property read
            // through a delegate cannot be smart-cast.
            val p = progress
            // Before the first progress report a generic label shows; otherwise, for example,
            // label "Channels" with percent 40 reads "Channels 40%".
            Text(p?.let { "${it.label} ${it.percent}%" } ?: "Syncing…")
            if (p != null && p.isDeterminate) {
                // The percentage is scaled to the indicator's 0 to 1 range, so 40 becomes 0.4f.
                LinearProgressIndicator(progress = { p.percent / 100f }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        SettingsStatus(state.message)
        PlaylistInfoPanel(state)
    }
}

@Composable
private fun EndpointCard(vm: SettingsViewModel, state: SettingsUiState, ep: XtreamEndpointEntry) {
    val type = PlaylistType.fromStorageId(ep.type)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SettingsTextField("Name", ep.label) { vm.updateEndpointLabel(ep.id, it) }
            SettingsChoice("Type", PlaylistType.entries, type, { it.displayLabel }) { vm.updateEndpointType(ep.id, it) }
            // Xtream sources list every account, each with its own active radio and test. M3U and
            // Stalker show only their first playlist entry and test the whole source, because
            // accountId is passed as null.
            when (type) {
                PlaylistType.XTREAM -> {
                    SettingsTextField("Server URL", ep.portalUrl) { vm.updateEndpointPortalUrl(ep.id, it) }
                    ep.playlists.forEach { pl -> AccountRow(vm, state, ep, pl) }
                    TextButton(onClick = { vm.addAccount(ep.id) }) { Text("Add account") }
                }
                PlaylistType.M3U -> {
                    SettingsTextField("Playlist URL", ep.m3uUrl) { vm.updateEndpointM3uUrl(ep.id, it) }
                    // If the source has no playlist entry yet, pl is null and only the test button
                    // shows.
                    SourceActions(vm, state, ep, ep.playlists.firstOrNull(), null)
                }
                PlaylistType.STALKER -> {
                    SettingsTextField("Portal URL", ep.portalUrl) { vm.updateEndpointPortalUrl(ep.id, it) }
                    SettingsTextField("MAC address", ep.macAddress) { vm.updateEndpointMac(ep.id, it) }
                    SourceActions(vm, state, ep, ep.playlists.firstOrNull(), null)
                }
            }
            TextButton(onClick = { vm.removeEndpoint(ep.id) }) { Text("Remove source") }
        }
    }
}

@Composable
private fun AccountRow(vm: SettingsViewModel, state: SettingsUiState, ep: XtreamEndpointEntry, pl: XtreamPlaylistEntry) {
    HorizontalDivider()
    // Each field sends a copy transform to updateAccount, keyed by endpoint and account id, so
    // only that field of the stored account changes.
    SettingsTextField("Account name", pl.label) { v -> vm.updateAccount(ep.id, pl.id) { it.copy(label = v) } }
    SettingsTextField("Username", pl.username) { v -> vm.updateAccount(ep.id, pl.id) { it.copy(username = v) } }
    SettingsTextField("Password", pl.password, secret = true) { v -> vm.updateAccount(ep.id, pl.id) { it.copy(password = v) } }
    SettingsSwitch("Enabled", pl.enabled) { v -> vm.updateAccount(ep.id, pl.id) { it.copy(enabled = v) } }
    SourceActions(vm, state, ep, pl, pl.id)
    // The remove button is hidden when there is only one account, so this screen always leaves an
    // Xtream source with at least one account.
    if (ep.playlists.size > 1) TextButton(onClick = { vm.removeAccount(ep.id, pl.id) }) { Text("Remove account") }
}

/** The active-playlist choice and the connection test of one account (or of a whole M3U / Stalker source). */
@Composable
private fun SourceActions(vm: SettingsViewModel, state: SettingsUiState, ep: XtreamEndpointEntry, pl: XtreamPlaylistEntry?, accountId: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (pl != null) {
            // The radio is selected when the stored lastPlaylistId equals this entry's id; tapping
            // it makes this entry the active playlist.
            RadioButton(selected = state.lastPlaylistId == pl.id, onClick = { vm.selectActivePlaylist(pl.id) })
            Text("Active playlist", Modifier.weight(1f))
        }
        // The key is the account id when one is given, else the endpoint id; e.g. an M3U source
        // with id "e1" has its test stored under "e1".
        val test = state.connectionTests[accountId ?: ep.id]
        // The button stays enabled when no test has run (null) and after a test ends; it is
        // disabled only while testing is true.
        OutlinedButton(onClick = { vm.testConnection(ep.id, accountId) }, enabled = test?.testing != true) { Text("Test connection") }
    }
    state.connectionTests[accountId ?: ep.id]?.let { Text(testLine(it), style = MaterialTheme.typography.bodySmall) }
}

/**
 * For example, ok with code 200 and no message reads "Connected (HTTP 200)", while a failure with
 * no code and message "timeout" reads "Failed — timeout".
 */
private fun testLine(t: ConnectionTestState): String = when {
    t.testing -> "Testing…"
    else -> (if (t.ok) "Connected" else "Failed") + (t.httpCode?.let { " (HTTP $it)" } ?: "") + (t.message?.let { " — $it" } ?: "")
}

/** Expiry and connections of every enabled Xtream account, as the portals report them. */
@Composable
private fun PlaylistInfoPanel(state: SettingsUiState) {
    val info = state.playlistInfo
    if (info.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    info.error?.let { Text("Account info failed: $it") }
    // The empty note needs a finished load with no rows and no error, so it never shows before the
    // first load or after a failure.
    if (info.loaded && info.rows.isEmpty() && info.error == null) Text("No Xtream accounts to show.")
    info.rows.forEach { row ->
        val i = row.info
        Column {
            Text("${row.label} (${row.username})", style = MaterialTheme.typography.titleSmall)
            // A row that is not ok shows only its message, or a fixed note when the message is
            // null.
            if (!i.ok) {
                Text(i.message ?: "No account info.")
            } else {
                Text(
                    listOfNotNull(
                        i.status?.let { "Status: $it" },
                        i.isTrial?.takeIf { it }?.let { "Trial" },
                        i.expiryUtc?.let { "Expires: ${DateFormat.getDateInstance().format(Date(it * 1000))}" },
                        i.maxConnections?.let { "Connections: ${i.activeConnections ?: 0}/$it" },
                    ).joinToString(" · "),
                )
            }
        }
    }
}
