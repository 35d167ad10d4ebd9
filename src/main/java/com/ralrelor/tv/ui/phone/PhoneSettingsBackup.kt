/*
 * Builds the Backup settings tab from SettingsUiState and hands each button to SettingsViewModel,
 * which handles licence checks, password storage and cloud sync. Cloud sync progress is a
 * CloudSyncState. A status line shows its busy and finished states, an effect starts polling while
 * the portal login is awaited, and the backup picker or the list-failure dialog appears in the
 * matching states. The Google code sign-in instead runs here, in a scope tied to this screen, and
 * reports through a local message rather than view model state.
 */
package com.ralrelor.tv.ui.phone

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.cloud.DeviceFlowLicenseAuth
import com.ralrelor.tv.ui.settings.CloudSyncState
import com.ralrelor.tv.ui.settings.PhoneCloudBackupListFailedDialog
import com.ralrelor.tv.ui.settings.PhoneCloudBackupPickerDialog
import com.ralrelor.tv.ui.settings.SettingsUiState
import com.ralrelor.tv.ui.settings.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Backup tab: the licence of this device and the cloud backup (password, upload, list and
 * restore). [wizardRestore] is set when the setup wizard opened this tab; a restore then ends the
 * wizard through [onCloudRestored].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PhoneSettingsBackup(vm: SettingsViewModel, state: SettingsUiState, wizardRestore: Boolean, onCloudRestored: () -> Unit) {
    val ctx = LocalContext.current
    // Cancelled when the tab leaves composition, which also stops the code sign-in loop at its
    // next delay.
    val scope = rememberCoroutineScope()
    // Local text for the code sign-in only; it is lost when the tab leaves composition.
    var codeMessage by remember { mutableStateOf<String?>(null) }
    SettingsTabColumn {
        SectionHeader("Licence")
        // The portal answers "none" for a device without a licence.
        val type = state.licenseType?.takeUnless { it.isBlank() || it.equals("none", ignoreCase = true) }
        // A type "premium" with temporary set reads "Licence: premium (temporary)"; a null, blank
        // or "none" type reads "Not licensed".
        Text("Licence: ${type ?: "Not licensed"}" + if (state.temporary) " (temporary)" else "")
        state.temporaryDaysRemaining?.let { Text("Days remaining: $it") }
        SettingsStatus(state.licenseMessage)
        Text("Hardware id: ${state.hardwareId}")
        Text("MAC address: ${state.macAddress}")
        if (state.licenseChecking) LinearProgressIndicator(Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refresh is disabled while a check runs; Upgrade is always enabled.
            OutlinedButton(onClick = vm::refreshLicense, enabled = !state.licenseChecking) { Text("Refresh licence") }
            OutlinedButton(onClick = vm::openUpgradePortal) { Text("Upgrade") }
            OutlinedButton(onClick = vm::unregisterLicense, enabled = !state.licenseUnregisterBusy) { Text("Unregister this device") }
        }
        SettingsStatus(state.licenseUnregisterMessage)
        SectionHeader("Free licence with Google")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = vm::openGoogleRegister) { Text("Register in the browser") }
            // Clears the view model's Google message, then runs the device-code flow in the tab's
            // scope; the button's enabled state follows googleRegisterBusy.
            OutlinedButton(onClick = {
                vm.clearGoogleRegisterMessage()
                scope.launch { licenceDeviceCode(ctx, vm) { codeMessage = it } }
            }, enabled = !state.googleRegisterBusy) { Text("Register with a code") }
        }
        // Both lines can show at once: the local code-flow message and the view model's register
        // message.
        SettingsStatus(codeMessage)
        SettingsStatus(state.googleRegisterMessage)

        SectionHeader("Cloud backup")
        val pw = state.cloudBackupPassword
        Text(if (pw.configured) "A backup password is set on this device." else "No backup password set.")
        // Edits only the draft; nothing is stored until Save password.
        SettingsTextField("Backup password", pw.draft, secret = true, onChange = vm::updateCloudBackupPasswordDraft)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = vm::saveCloudBackupPassword) { Text("Save password") }
            // Clear is offered only when a password is already configured.
            if (pw.configured) OutlinedButton(onClick = vm::clearCloudBackupPassword) { Text("Clear password") }
        }
        SettingsStatus(pw.status)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = vm::uploadToCloud) { Text("Upload to the cloud") }
            // Restore calls startCloudSync; the resulting cloudSyncState drives the status line
            // and the dialogs below.
            Button(onClick = vm::startCloudSync) { Text("Restore from the cloud") }
        }
        CloudSyncLine(vm, state.cloudSyncState)
    }
    // The effect is keyed on the whole state and polls only when it equals AwaitingPortalLogin(0);
    // any other argument does not start polling here.
    val sync = state.cloudSyncState
    // The portal page is open for the user to claim this device: keep checking until it is.
    LaunchedEffect(sync) { if (sync == CloudSyncState.AwaitingPortalLogin(0)) vm.pollCloudSync() }
    // A confirmed restore ends the setup wizard only when wizardRestore is set and the view model
    // invokes the callback; states other than these two draw no dialog.
    when (sync) {
        is CloudSyncState.ChooseBackup -> PhoneCloudBackupPickerDialog(
            backups = sync.backups,
            onDismiss = vm::resetCloudSync,
            onRetry = vm::retryCloudBackupList,
            onConfirmRestore = { id -> vm.restoreCloudBackup(id) { if (wizardRestore) onCloudRestored() } },
        )
        is CloudSyncState.ListBackupsFailed -> PhoneCloudBackupListFailedDialog(sync.message, vm::resetCloudSync, vm::retryCloudBackupList)
        else -> Unit
    }
}

/**
 * Busy states show a label over an indeterminate bar, Done and Failed show their message with an
 * OK that resets the sync, and any other state shows nothing.
 */
@Composable
private fun CloudSyncLine(vm: SettingsViewModel, sync: CloudSyncState) {
    val busy = when (sync) {
        CloudSyncState.CheckingLicense -> "Checking the licence…"
        CloudSyncState.EnsuringLicense -> "Registering this device…"
        CloudSyncState.LoadingBackups -> "Loading backups…"
        CloudSyncState.Restoring -> "Working…"
        is CloudSyncState.AwaitingPortalLogin -> "Sign in on the portal page and claim this device. Waiting…"
        else -> null
    }
    if (busy != null) {
        Text(busy)
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Done is checked before Failed; either message is shown the same way.
    val done = (sync as? CloudSyncState.Done)?.message ?: (sync as? CloudSyncState.Failed)?.message
    if (done != null) {
        SettingsStatus(done)
        TextButton(onClick = vm::resetCloudSync) { Text("OK") }
    }
}

/**
 * Google's device-code sign-in for a free licence: shows the code, polls until the user approves,
 * then registers this device with the tokens.
 */
private suspend fun licenceDeviceCode(ctx: Context, vm: SettingsViewModel, show: (String?) -> Unit) {
    // Stops before any network call if device-code sign-in is not configured.
    if (!DeviceFlowLicenseAuth.isConfigured(ctx)) {
        show("Registration with a code is not set up in this build.")
        return
    }
    // The challenge request runs on IO; a failure shows its message and ends the flow.
    val challenge = withContext(Dispatchers.IO) { DeviceFlowLicenseAuth.requestChallenge(ctx) }
        .getOrElse { show("Could not start sign-in: ${it.message}"); return }
    show("Go to ${challenge.verificationUrl} and enter ${challenge.userCode}")
    // Milliseconds, e.g. a 5 s interval gives 5000.
    var interval = challenge.intervalSec * 1000L
    // An absolute wall-clock time, e.g. an expiry of 900 s stops polling 15 minutes from here.
    val deadline = System.currentTimeMillis() + challenge.expiresInSec * 1000L
    while (System.currentTimeMillis() < deadline) {
        // Waits before each poll, so the first poll comes one interval after the code is shown;
        // delay also ends the loop when the scope is cancelled.
        delay(interval)
        when (val res = withContext(Dispatchers.IO) { DeviceFlowLicenseAuth.poll(ctx, challenge.deviceCode) }) {
            is DeviceFlowLicenseAuth.PollResult.Success -> {
                // Clears the code message before registering with the tokens.
                show(null)
                vm.completeGoogleRegister(res.accessToken, res.idToken)
                return
            }
            is DeviceFlowLicenseAuth.PollResult.Failed -> { show(res.message); return }
            // Each SlowDown adds 5 s to every later wait, e.g. 5000 becomes 10000, then 15000
            // after another.
            DeviceFlowLicenseAuth.PollResult.SlowDown -> interval += 5_000L
            // Pending keeps polling at the current interval.
            DeviceFlowLicenseAuth.PollResult.Pending -> Unit
        }
    }
    // Reached only when the deadline passes with no Success or Failed; the last poll may have
    // started just before it.
    show("The code expired — please try again.")
}
