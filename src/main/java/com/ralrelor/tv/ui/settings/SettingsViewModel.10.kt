package com.ralrelor.tv.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.update.AppUpdater
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val core: RalreLorCore) : ViewModel() {
    // Downloaded APK that waits until the user allows installs from this app.
    private var pendingInstallApkPath: String? = null
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * The UI state changes at once and the setting is saved in the background.
     */
    fun updateCloudWifiOnly(value: Boolean) {
        _state.update { it.copy(recordings = it.recordings.copy(cloudWifiOnly = value)) }
        viewModelScope.launch { core.settingsRepository.patch { it.copy(cloudWifiOnly = value) } }
    }

    fun updateVodRetryOnError(value: Boolean) {
        _state.update { it.copy(recordings = it.recordings.copy(vodRetryOnError = value)) }
        viewModelScope.launch { core.settingsRepository.patch { it.copy(vodRetryOnError = value) } }
    }

    /**
     * Fills in only local version and architecture, with no network call.
     */
    fun primeUpdateInfo() {
        _state.update {
            it.copy(
                update = it.update.copy(
                    versionCode = AppUpdater.currentVersion(),
                    architecture = AppUpdater.deviceArchitecture(),
                ),
            )
        }
    }

    fun checkAndUpdate(appContext: Context) {
        val gate = _state.value.update
        // Reads the snapshot before launching, so a second tap while a check or download is
        // running is ignored and only one update run happens at a time.
        if (gate.checking || gate.downloading) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    update = it.update.copy(
                        checking = true,
                        upToDate = false,
                        statusMessage = "Checking for updates…",
                    ),
                )
            }
            val latest = AppUpdater.fetchLatestVersion()
            val current = AppUpdater.currentVersion()
            if (latest == null) {
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            checking = false,
                            statusMessage = "Couldn't check for updates. Check your connection and try again.",
                        ),
                    )
                }
                return@launch
            }
            // Stored before the comparison so the latest version is shown whether or not an update
            // follows.
            _state.update {
                it.copy(
                    update = it.update.copy(
                        latestVersion = latest,
                    ),
                )
            }
            // Only an exact match counts as current; any other fetched version goes on to
            // download.
            if (latest == current) {
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            checking = false,
                            upToDate = true,
                            statusMessage = "You're on the latest version ($current).",
                        ),
                    )
                }
                return@launch
            }
            _state.update {
                it.copy(
                    update = it.update.copy(
                        checking = false,
                        downloading = true,
                        progress = 0f,
                        statusMessage = "Downloading update $latest…",
                    ),
                )
            }
            // Turns a thrown download error into a failed result, so the message below can show
            // the exception text.
            val download = runCatching {
                AppUpdater.downloadApk(
                    context = appContext,
                    onProgress = { downloaded, total ->
                        val progress = if (total > 0) {
                            (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                        _state.update { settingsState ->
                            settingsState.copy(
                                update = settingsState.update.copy(progress = progress),
                            )
                        }
                    },
                )
            }
            val apkFile = download.getOrNull()
            if (apkFile == null) {
                val error = download.exceptionOrNull()
                val message = error?.message ?: "unknown error"
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            downloading = false,
                            statusMessage = "Download failed: $message. Please try again.",
                        ),
                    )
                }
                return@launch
            }
            // Set to 1 on success even if no progress was reported because the total was unknown.
            _state.update {
                it.copy(
                    update = it.update.copy(downloading = false, progress = 1f),
                )
            }
            if (AppUpdater.canInstall(appContext)) {
                _state.update {
                    it.copy(
                        update = it.update.copy(statusMessage = "Opening installer…"),
                    )
                }
                val installed = AppUpdater.installApk(appContext, apkFile)
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            statusMessage = if (installed) {
                                "Opening installer…"
                            } else {
                                "Couldn't open the installer. Please try again."
                            },
                        ),
                    )
                }
            } else {
                // Saved before asking for permission so resumePendingInstall can install it when
                // the user comes back.
                pendingInstallApkPath = apkFile.absolutePath
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            statusMessage = "Allow installs from this app, then return here — the install will start automatically.",
                        ),
                    )
                }
                AppUpdater.requestInstallPermission(appContext)
            }
        }
    }

    fun resumePendingInstall(appContext: Context) {
        val path = pendingInstallApkPath ?: return
        // Keeps the pending path while permission is still missing, so a later return can retry.
        if (!AppUpdater.canInstall(appContext)) return
        val apkFile = File(path)
        if (!apkFile.exists()) {
            pendingInstallApkPath = null
            return
        }
        // Cleared before installing so a repeated resume cannot open the installer twice for one
        // download.
        pendingInstallApkPath = null
        _state.update {
            it.copy(
                update = it.update.copy(statusMessage = "Opening installer…"),
            )
        }
        if (!AppUpdater.installApk(appContext, apkFile)) {
            _state.update {
                it.copy(
                    update = it.update.copy(
                        statusMessage = "Couldn't open the installer. Please try again.",
                    ),
                )
            }
        }
    }
}
