package com.ralrelor.tv.ui.settings

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Checks up to maxAttempts times, waiting intervalMs after each miss. Zero or fewer attempts go
 * straight to Failed.
 */
internal suspend fun SettingsViewModel.pollCloudSync(maxAttempts: Int, intervalMs: Long) {
    for (attempt in 1..maxAttempts) {
        // The attempt shown counts from 1.
        _state.update { it.copy(cloudSyncState = CloudSyncState.AwaitingPortalLogin(attempt)) }
        val result = core.checkLicense()
        if (isCloudEligibleLicense(result)) {
            refreshLicenseSnapshotFromCheck(result)
            beginCloudBackupPicker()
            return
        }
        delay(intervalMs)
    }
    _state.update {
        it.copy(
            cloudSyncState = CloudSyncState.Failed(
                "Timed out waiting for the portal to upgrade this device. " +
                    "Make sure you signed in and claimed the device, then try again.",
            ),
        )
    }
}
