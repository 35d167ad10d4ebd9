package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.TvTextSizeTier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each update writes to the UI state first, then patches only its own field in the stored
 * settings.
 */
class SettingsViewModel(private val core: RalreLorCore) : ViewModel() {
    private val _state = MutableStateFlow(SettingsUiState())

    fun updateTvTextSizeTier(value: TvTextSizeTier) {
        // The UI state changes at once, and the settings are saved later on viewModelScope. That
        // save is cancelled if the ViewModel is cleared before it runs.
        _state.update { it.copy(display = it.display.copy(tvTextSizeTier = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(tvTextSizeTier = value) }
        }
    }

    fun updateTvShowClock(value: Boolean) {
        _state.update { it.copy(display = it.display.copy(tvShowClock = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(tvShowClock = value) }
        }
    }

    fun updateTvReturnToCurrentLiveGroupAfterExtendedPlayback(value: Boolean) {
        _state.update {
            it.copy(display = it.display.copy(tvReturnToCurrentLiveGroupAfterExtendedPlayback = value))
        }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(tvReturnToCurrentLiveGroupAfterExtendedPlayback = value) }
        }
    }

    // Enabling any cloud upload option requires the cloud upload licence permission.
    fun updateCloudSaveEnabled(value: Boolean) {
        // Only turning the option on is checked, so it can always be turned off. When the check
        // fails, neither the UI state nor the stored settings change.
        if (value && !LicensePermissions.requireOrEmit("RECORDING_UPLOAD_CLOUD")) {
            return
        }
        _state.update { it.copy(recordings = it.recordings.copy(cloudSaveEnabled = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(cloudSaveEnabled = value) }
        }
    }

    fun updateCloudAutoUploadRecordings(value: Boolean) {
        if (value && !LicensePermissions.requireOrEmit("RECORDING_UPLOAD_CLOUD")) {
            return
        }
        _state.update { it.copy(recordings = it.recordings.copy(cloudAutoUploadRecordings = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(cloudAutoUploadRecordings = value) }
        }
    }

    fun updateCloudAutoUploadVod(value: Boolean) {
        if (value && !LicensePermissions.requireOrEmit("RECORDING_UPLOAD_CLOUD")) {
            return
        }
        _state.update { it.copy(recordings = it.recordings.copy(cloudAutoUploadVod = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(cloudAutoUploadVod = value) }
        }
    }

    fun updateCloudMaxTotalSizeMb(value: Int) {
        // Limit to between 100 MB and 1 TB.
        val clamped = value.coerceIn(100, 1048576)
        // The clamped value goes to both the UI state and the repository, so they always agree.
        // For example, 50 becomes 100 and 2000000 becomes 1048576.
        _state.update { it.copy(recordings = it.recordings.copy(cloudMaxTotalSizeMb = clamped)) }
        viewModelScope.launch {
            core.settingsRepository.patch { it.copy(cloudMaxTotalSizeMb = clamped) }
        }
    }
}
