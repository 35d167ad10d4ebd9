package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.backup.CloudBackupListResult
import com.ralrelor.tv.core.license.GoogleDeviceRegisterResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val core: RalreLorCore) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Clearing the URL makes each requested page open once rather than on every state collection.
     */
    fun browserUrlOpened() {
        _state.update { it.copy(browserUrl = null) }
    }

    fun openUpgradePortal() {
        _state.update {
            it.copy(
                browserUrl = core.licenseRepository.upgradePageUrl(),
            )
        }
    }

    fun openGoogleRegister() {
        _state.update {
            it.copy(
                browserUrl = core.licenseRepository.googleRegisterPageUrl(),
            )
        }
    }

    /**
     * Exchanges the Google sign-in tokens for a portal registration, then re-evaluates
     * and refreshes the local license.
     */
    fun completeGoogleRegister(accessToken: String? = null, idToken: String? = null) {
        // Repeat calls are ignored while a registration is already in flight.
        if (_state.value.googleRegisterBusy) return
        // At least one token is required; with both null or blank, only a message is set and the
        // portal is not contacted.
        if (accessToken.isNullOrBlank() && idToken.isNullOrBlank()) {
            _state.update { it.copy(googleRegisterMessage = "Google sign-in returned no token") }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    googleRegisterBusy = true,
                    googleRegisterMessage = "Registering with portal…",
                )
            }
            // A thrown exception becomes a failed result with error "network", so the failure
            // branch still clears the busy flag.
            val result = runCatching {
                core.licenseRepository.registerWithGoogle(accessToken, idToken)
            }.getOrElse { t ->
                GoogleDeviceRegisterResult(
                    ok = false,
                    error = "network",
                    message = t.message ?: "Registration failed",
                )
            }
            if (!result.ok) {
                _state.update {
                    it.copy(
                        googleRegisterBusy = false,
                        googleRegisterMessage = result.message ?: result.error ?: "Google registration failed",
                    )
                }
                return@launch
            }
            // A failure here is ignored; the snapshot below is refreshed either way.
            runCatching { core.licenseRepository.evaluateOnStartup() }
            refreshLicenseSnapshot()
            val who = result.email?.let { " ($it)" } ?: ""
            val summary = when {
                // alreadyOwned is checked first, so it wins even if createdUser is also set.
                result.alreadyOwned -> "Already registered$who. License refreshed."
                result.createdUser -> "Account created$who. Free license issued."
                else -> "Registered$who. Free license issued."
            }
            _state.update {
                it.copy(
                    googleRegisterBusy = false,
                    googleRegisterMessage = summary,
                )
            }
        }
    }

    fun clearGoogleRegisterMessage() {
        _state.update { it.copy(googleRegisterMessage = null) }
    }

    /** Repeatedly refreshes the license snapshot while a cloud backup is pending. */
    fun pollCloudSync(maxAttempts: Int = 20, intervalMs: Long = 3_000L) {
        viewModelScope.launch {
            // With the defaults, this makes up to 20 refreshes with 3 s between them, about a
            // minute in all.
            repeat(maxAttempts) {
                refreshLicenseSnapshot()
                val license = _state.value.license
                when {
                    // Polling stops as soon as a backup exists, or when none is pending.
                    license.cloud.hasBackup -> return@launch
                    license.backupPending -> delay(intervalMs)
                    else -> return@launch
                }
            }
        }
    }

    private suspend fun beginCloudBackupPicker() {
        // The license must exist before the backups can be listed.
        core.ensureLicense()
        refreshLicenseSnapshot()
        loadCloudBackupList()
    }

    fun retryCloudBackupList() {
        viewModelScope.launch { loadCloudBackupList() }
    }

    private suspend fun loadCloudBackupList() {
        // The loading state is always replaced below by either the list or the error.
        _state.update {
            it.copy(
                syncState = CloudSyncState.LoadingBackups,
            )
        }
        when (val result = core.listCloudBackups()) {
            is CloudBackupListResult.Ok -> {
                _state.update {
                    it.copy(
                        syncState = CloudSyncState.ChooseBackup(result.backups),
                    )
                }
            }
            is CloudBackupListResult.Error -> {
                _state.update {
                    it.copy(
                        syncState = CloudSyncState.ListBackupsFailed(result.message),
                    )
                }
            }
        }
    }

    fun restoreCloudBackup(backupId: Long, onRestored: () -> Unit) {
        viewModelScope.launch { restoreCloudBackupNow(backupId, onRestored) }
    }

}
