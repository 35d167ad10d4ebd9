package com.ralrelor.tv.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest
import com.ralrelor.tv.home.SetupDeepLinkBus
import com.ralrelor.tv.home.SetupDeepLinkEvent

// Kept outside composition, like the bus itself, so the event the bus replays on re-entry is not
// handled twice. Starts at 0, so an envelope with sequence 0 or below is always dropped; only
// increasing sequences get through.
private var lastSequence = 0L

// A Rejected event shows an invalid dialog and does not mutate settings.
// Playlist/Epg events show a review dialog first, and only a confirmed action
// reaches the view model. The last seen sequence number drops re-emitted
// events; a newly arrived request replaces any dialog still open.
@Composable
fun SetupDeepLinkHandler(settingsVm: SettingsViewModel) {
    var pendingPlaylist by remember { mutableStateOf<SetupPlaylistAddRequest?>(null) }
    var pendingEpg by remember { mutableStateOf<SetupEpgAddRequest?>(null) }
    var invalidMessage by remember { mutableStateOf<String?>(null) }
    // Busy flag for the review dialogs.
    val uiState by settingsVm.state.collectAsState()

    // Keyed on Unit, so collection starts once per entry into composition, and only after
    // ensureLoaded returns.
    LaunchedEffect(Unit) {
        // Make sure the data the duplicate checks read is loaded.
        settingsVm.ensureLoaded()
        SetupDeepLinkBus.events.collect { envelope ->
            if (envelope.sequence <= lastSequence) return@collect
            lastSequence = envelope.sequence
            // Clearing all three before setting one keeps at most one dialog open, so the newest
            // event wins.
            pendingPlaylist = null
            pendingEpg = null
            invalidMessage = null
            when (val event = envelope.event) {
                is SetupDeepLinkEvent.Playlist -> pendingPlaylist = event.request
                is SetupDeepLinkEvent.Epg -> pendingEpg = event.request
                is SetupDeepLinkEvent.Rejected -> invalidMessage = event.message
            }
        }
    }

    invalidMessage?.let { message ->
        SetupDeepLinkInvalidDialog(message, onDismiss = { invalidMessage = null })
    }

    // The duplicate label is recomputed on every recomposition while the dialog is shown.
    pendingPlaylist?.let { request ->
        SetupPlaylistDeepLinkReviewDialog(
            request = request,
            duplicateExistingLabel = settingsVm.duplicatePlaylistLabel(request),
            busy = uiState.busy,
            onDismiss = { pendingPlaylist = null },
        ) { makeCurrent ->
            settingsVm.confirmSetupPlaylistDeepLink(request, makeCurrent) { result ->
                pendingPlaylist = null
                // Switch to the Playlists tab when a result comes back.
                if (result != null) settingsVm.selectTab(SettingsTab.Playlists)
            }
        }
    }

    pendingEpg?.let { request ->
        SetupEpgDeepLinkReviewDialog(
            request = request,
            duplicateExistingLabel = settingsVm.duplicateEpgLabel(request),
            busy = uiState.busy,
            onDismiss = { pendingEpg = null },
        ) { makeCurrent ->
            settingsVm.confirmSetupEpgDeepLink(request, makeCurrent) { result ->
                pendingEpg = null
                // The dialog closes whatever the result; a null result leaves the current tab
                // unchanged.
                if (result != null) settingsVm.selectTab(SettingsTab.Epg)
            }
        }
    }
}
