/*
 * Combines three stores. Recording and upload options come from state.recordings and are edited
 * through SettingsViewModel. Google Drive and SMB settings are held in GoogleDriveAuthManager and
 * SmbConfigStore, which are loaded when the tab enters composition and then observed through their
 * state flows; SMB edits are written straight to SmbConfigStore on each change. Drive sign-in goes
 * either through connect, whose consent step is launched here and reported back through
 * onResolutionResult, or through driveDeviceCode, which polls in this screen's scope. Both paths
 * report their outcome in driveMessage.
 */
package com.ralrelor.tv.ui.phone

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.cloud.DeviceFlowDriveAuth
import com.ralrelor.tv.cloud.GoogleDriveAuthManager
import com.ralrelor.tv.cloud.SmbConfigStore
import com.ralrelor.tv.ui.settings.SettingsUiState
import com.ralrelor.tv.ui.settings.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Recordings tab: recording and upload options, the Google Drive connection (Play services
 * sign-in or a device code) and the SMB share recordings go to.
 */
@Composable
internal fun PhoneSettingsRecordings(vm: SettingsViewModel, state: SettingsUiState) {
    val ctx = LocalContext.current
    val r = state.recordings
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so both loads run once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        GoogleDriveAuthManager.load(ctx)
        SmbConfigStore.load(ctx)
    }
    val drive by GoogleDriveAuthManager.state.collectAsState()
    val smb by SmbConfigStore.state.collectAsState()
    var driveMessage by remember { mutableStateOf<String?>(null) }
    // Success sets a fixed text, while failure shows msg; a null msg clears the status line.
    val onDriveResult: (Boolean, String?) -> Unit = { ok, msg -> driveMessage = if (ok) "Google Drive connected." else msg }
    // The launcher has to be registered during composition so that connect can use it later. The
    // result data goes back to the auth manager, which ends by calling onDriveResult.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        GoogleDriveAuthManager.onResolutionResult(ctx, res.data, onDriveResult)
    }
    SettingsTabColumn {
        SectionHeader("Recordings and downloads")
        SettingsSwitch("Retry a download after an error", r.retryDownloadOnError, onChange = vm::updateVodRetryOnError)
        SettingsSwitch("Save recordings to the cloud or a network share", r.cloudSaveEnabled, onChange = vm::updateCloudSaveEnabled)
        SettingsSwitch("Upload recordings automatically", r.autoUploadRecordings, onChange = vm::updateCloudAutoUploadRecordings)
        SettingsSwitch("Upload movie and series downloads automatically", r.autoUploadVod, onChange = vm::updateCloudAutoUploadVod)
        SettingsSwitch("Upload on Wi-Fi only", r.wifiOnly, onChange = vm::updateCloudWifiOnly)
        SettingsNumberField("Cloud space to use (MB)", r.maxTotalSizeMb, vm::updateCloudMaxTotalSizeMb)

        SectionHeader("Google Drive")
        Text(if (drive.connected) "Connected" + (drive.email?.let { " as $it" } ?: "") else "Not connected")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (drive.connected) {
                // Clearing the message stops an old success or error from staying under the
                // disconnected state.
                OutlinedButton(onClick = { GoogleDriveAuthManager.disconnect(ctx); driveMessage = null }) { Text("Disconnect") }
            } else {
                OutlinedButton(onClick = { GoogleDriveAuthManager.connect(ctx, { consent.launch(it) }, onDriveResult) }) { Text("Sign in with Google") }
                // The flow runs in this composable's scope, so polling is cancelled if the tab
                // leaves composition.
                OutlinedButton(onClick = { scope.launch { driveMessage = null; driveDeviceCode(ctx) { driveMessage = it } } }) { Text("Sign in with a code") }
            }
        }
        SettingsStatus(driveMessage)

        SectionHeader("Network share (SMB)")
        SettingsSwitch("Use a network share", smb.enabled) { SmbConfigStore.setEnabled(ctx, it) }
        SettingsTextField("Share location (host/share/folder)", smb.url) { SmbConfigStore.setUrl(ctx, it) }
        SettingsTextField("Username", smb.username) { SmbConfigStore.setUsername(ctx, it) }
        SettingsTextField("Password", smb.password, secret = true) { SmbConfigStore.setPassword(ctx, it) }
        // The check runs only once a location has been typed; a null config is reported as an
        // invalid location.
        if (smb.url.isNotBlank()) Text(smb.config?.let { "Location: ${it.displayLabel()}" } ?: "This location is not valid.")
    }
}

/**
 * Google's device-code sign-in for Drive: shows the code and where to enter it, then polls until
 * the user approves, declines or the code expires.
 */
private suspend fun driveDeviceCode(ctx: Context, show: (String?) -> Unit) {
    if (!DeviceFlowDriveAuth.isConfigured(ctx)) {
        show("Sign-in with a code is not set up in this build.")
        return
    }
    // The network calls run on IO, while the waits and the show callbacks stay on the caller's
    // dispatcher. On failure, getOrElse shows the error and returns, which ends the flow.
    val challenge = withContext(Dispatchers.IO) { DeviceFlowDriveAuth.requestChallenge(ctx) }
        .getOrElse { show("Could not start sign-in: ${it.message}"); return }
    show("Go to ${challenge.verificationUrl} and enter ${challenge.userCode}")
    // Both values are in milliseconds; e.g. a 5 s interval and a 600 s expiry mean 5,000 ms
    // between polls, for at most 600,000 ms.
    var interval = challenge.intervalSec * 1000L
    val deadline = System.currentTimeMillis() + challenge.expiresInSec * 1000L
    // Each wait comes before its poll, so the first poll runs one interval after the code is
    // shown. A poll that starts just before the deadline still counts.
    while (System.currentTimeMillis() < deadline) {
        delay(interval)
        when (val res = withContext(Dispatchers.IO) { DeviceFlowDriveAuth.poll(ctx, challenge.deviceCode) }) {
            is DeviceFlowDriveAuth.PollResult.Success -> {
                GoogleDriveAuthManager.notifyDeviceFlowConnected(ctx, res.email)
                show("Google Drive connected.")
                return
            }
            is DeviceFlowDriveAuth.PollResult.Failed -> { show(res.message); return }
            // Adds 5 seconds to every later wait, so 5,000 ms becomes 10,000 ms, and each further
            // slow-down adds another 5 seconds.
            DeviceFlowDriveAuth.PollResult.SlowDown -> interval += 5_000L
            DeviceFlowDriveAuth.PollResult.Pending -> Unit
        }
    }
    // Reached only when the deadline passes without a success or a failure.
    show("The code expired — please try again.")
}
