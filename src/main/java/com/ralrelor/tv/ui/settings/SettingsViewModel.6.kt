package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.SyncFromCloudOutcome
import com.ralrelor.tv.core.UploadToCloudOutcome
import com.ralrelor.tv.core.license.LicenseCheckResult
import com.ralrelor.tv.core.license.LicensePermissions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val core: RalreLorCore,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    private suspend fun restoreCloudBackupNow(backupId: Long, onRestored: () -> Unit) {
        // The in-progress state is set before the suspending call, so it shows while the download
        // runs.
        _state.update { it.copy(cloudSync = CloudSyncState.Restoring) }
        when (val outcome = core.syncFromCloud(backupId)) {
            is SyncFromCloudOutcome.Restored -> {
                _state.update {
                    it.copy(
                        cloudSync = CloudSyncState.Done(
                            "Cloud backup restored (${outcome.sizeBytes} bytes" +
                                (outcome.updatedAt?.let { at -> ", updated $at" } ?: "") +
                                "). Settings and catalogues have been reloaded."
                        ),
                    )
                }
                // The store is reloaded before onRestored runs, so the callback sees the restored
                // settings rather than the previous ones.
                loadFromStore()
                onRestored()
            }
            is SyncFromCloudOutcome.Error -> _state.update {
                it.copy(cloudSync = CloudSyncState.Failed("License is active, but backup download failed: ${outcome.message}"))
            }
            else -> Unit
        }
    }

    internal fun isCloudEligibleLicense(check: LicenseCheckResult): Boolean {
        // Eligible only for a successful, valid, non-temporary check whose type, compared
        // case-insensitively, is one of the three listed; a null type is never eligible.
        if (!check.ok || !check.valid || check.temporary) return false
        val type = check.licenseType?.lowercase() ?: return false
        return type == "premium" || type == "free" || type == "paid"
    }

    /**
     * A null type or day count keeps the previous value, but the temporary flag is always
     * overwritten from the check.
     */
    internal fun refreshLicenseSnapshotFromCheck(check: LicenseCheckResult) {
        _state.update {
            it.copy(
                licenseType = check.licenseType ?: it.licenseType,
                temporaryActivation = check.temporary,
                temporaryDaysRemaining = check.temporaryDaysRemaining ?: it.temporaryDaysRemaining,
            )
        }
    }

    fun resetCloudSync() {
        _state.update { it.copy(cloudSync = CloudSyncState.Idle) }
    }

    fun updateCloudBackupPasswordDraft(value: String) {
        // Any edit clears the previous save or error message.
        _state.update {
            val pw = it.cloudBackupPassword
            it.copy(
                cloudBackupPassword = pw.copy(
                    draft = value,
                    message = null,
                )
            )
        }
    }

        fun saveCloudBackupPassword() {
        val pw = _state.value.cloudBackupPassword
        val draft = pw.draft
        // An empty or whitespace-only draft only sets a message; nothing is written to the core.
        if (draft.isBlank()) {
            _state.update {
                it.copy(
                    cloudBackupPassword = it.cloudBackupPassword.copy(
                        message = "Enter a password first.",
                    )
                )
            }
            return
        }
        core.saveCloudBackupPassword(draft)
        // A fresh state replaces the old one instead of copying it, so the draft and other fields
        // return to their defaults after saving.
        _state.update {
            it.copy(
                cloudBackupPassword = CloudBackupPasswordState(
                    saved = true,
                    message = "Password saved on this device.",
                )
            )
        }
    }

    fun clearCloudBackupPassword() {
        core.clearCloudBackupPassword()
        _state.update {
            it.copy(
                cloudBackupPassword = CloudBackupPasswordState(
                    saved = false,
                    message = "Password cleared.",
                )
            )
        }
    }

    fun uploadToCloud() {
        // Without the permission this returns before launching, leaving the sync state untouched.
        if (!LicensePermissions.requireOrEmit("BACKUP")) return
        viewModelScope.launch {
            _state.update { it.copy(cloudSync = CloudSyncState.Restoring) }
            when (val outcome = core.uploadToCloud()) {
                is UploadToCloudOutcome.Uploaded ->
                    _state.update {
                        it.copy(
                            cloudSync = CloudSyncState.Done(
                                "Configuration uploaded to the cloud — " +
                                    "${maxOf(1L, (outcome.sizeBytes + 1023) / 1024)} KB." +
                                    (outcome.updatedAt?.let { at -> " (server time $at)" } ?: "")
                            ),
                        )
                    }
                is UploadToCloudOutcome.Error -> _state.update {
                    it.copy(cloudSync = CloudSyncState.Failed("Upload failed: ${outcome.message}"))
                }
                else -> Unit
            }
        }
    }

    fun updateEndpointEpgEnabled(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(endpointEnabled = enabled)) }
    }

    fun updateEndpointEpgUrl(url: String) {
        _state.update { it.copy(epg = it.epg.copy(endpointUrl = url)) }
    }

    fun updateEndpointEpgPriority(priority: Int) {
        _state.update { it.copy(epg = it.epg.copy(priority = priority)) }
    }

    fun updateAutoUpdateEnabled(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(autoUpdateEnabled = enabled)) }
    }

    fun updateAutoUpdateTime(time: String) {
        _state.update { it.copy(epg = it.epg.copy(autoUpdateTime = time)) }
    }

    fun updateAutoUpdateIntervalHours(hours: Int) {
        // The interval is at least one hour; 0 or a negative value is stored as 1.
        _state.update { it.copy(epg = it.epg.copy(autoUpdateIntervalHours = hours.coerceAtLeast(1))) }
    }

    fun updateEpgDownloadOnLaunch(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(downloadOnAppLaunch = enabled)) }
    }

    fun updateOmniFallbackEnabled(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(omniFallbackEnabled = enabled)) }
    }
}
