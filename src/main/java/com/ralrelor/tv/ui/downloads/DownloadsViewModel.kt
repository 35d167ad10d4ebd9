package com.ralrelor.tv.ui.downloads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.RalreLorApplication
import com.ralrelor.tv.cloud.CloudBackend
import com.ralrelor.tv.cloud.CloudPlayback
import com.ralrelor.tv.cloud.GoogleDriveAuthManager
import com.ralrelor.tv.cloud.SmbConfigStore
import com.ralrelor.tv.cloud.SmbPlayback
import com.ralrelor.tv.core.cloud.CloudFile
import com.ralrelor.tv.core.cloud.GoogleDriveApi
import com.ralrelor.tv.core.cloud.SmbApi
import com.ralrelor.tv.core.data.db.DownloadEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.services.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Backs the Downloads screen. Local download operations (list, retry, stop, delete, resume
 * checkpoints) go through [DownloadRepository]; cloud listing/delete go through whichever
 * cloud backend is active (SMB when usable, otherwise Google Drive).
 */
class DownloadsViewModel(
    application: Application,
    private val repo: DownloadRepository,
    private val settings: SettingsRepository,
) : AndroidViewModel(application) {

    val items: StateFlow<List<DownloadEntity>> =
        repo.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Cloud-save toggle from settings — gates the whole cloud feature. */
    val cloudEnabled: StateFlow<Boolean> = settings.settingsFlow
        .map { it.cloudSaveEnabled }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val account: StateFlow<GoogleDriveAuthManager.CloudAccountState> = GoogleDriveAuthManager.state
    val smb: StateFlow<SmbConfigStore.SmbSettings> = SmbConfigStore.state

    val cloudActive: StateFlow<Boolean> =
        combine(cloudEnabled, account, smb) { enabled, acct, s -> enabled && (s.usable || acct.connected) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val cloudHeader: StateFlow<String> =
        combine(cloudEnabled, account, smb) { enabled, acct, s ->
            when {
                !enabled -> ""
                s.usable -> "SMB · ${s.config?.displayLabel() ?: "network share"}"
                // Falls back to the folder name when the account has no email.
                acct.connected -> acct.email ?: "RalreLorRecordings"
                else -> ""
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    data class CloudFilesUi(
        val loading: Boolean = false,
        val files: List<CloudFile> = emptyList(),
        val totalBytes: Long = 0,
        val error: String? = null,
    )

    private val _cloud = MutableStateFlow(CloudFilesUi())
    val cloud: StateFlow<CloudFilesUi> = _cloud.asStateFlow()

    private val driveApi = GoogleDriveApi()
    private val smbApi = SmbApi()

    /** Refreshes the cloud listing whenever a cloud upload completes. */
    init {
        // Loads persisted state so account and smb hold stored values before the combines read
        // them.
        GoogleDriveAuthManager.load(application)
        SmbConfigStore.load(application)
        (application as? RalreLorApplication)?.let { app ->
            viewModelScope.launch {
                // Collects for the ViewModel's lifetime. Each completed upload triggers a refresh,
                // which coalesces with one already in flight.
                app.cloudUploadCompleted.collect { refreshCloud() }
            }
        }
    }

    /**
     * Whichever cloud backend is configured AND active, if any. SMB takes precedence over
     * Google Drive.
     */
    private fun activeBackend(): CloudBackend.Kind = when {
        !cloudEnabled.value -> CloudBackend.Kind.NONE
        // SMB is checked before Drive, the same precedence cloudHeader uses.
        SmbConfigStore.current(getApplication()).usable -> CloudBackend.Kind.SMB
        GoogleDriveAuthManager.isConnected(getApplication()) -> CloudBackend.Kind.DRIVE
        else -> CloudBackend.Kind.NONE
    }

    // ──────────────── local actions ────────────────

    fun retry(id: String) = viewModelScope.launch { repo.retry(id) }
    fun delete(id: String, deleteFile: Boolean) = viewModelScope.launch { repo.delete(id, deleteFile) }
    /** Asks the download service to stop the given item. */
    fun stop(id: String) = DownloadService.requestStop(getApplication(), id)
    fun resume(id: String) = viewModelScope.launch { repo.resume(id) }
    fun uploadToCloud(id: String) = viewModelScope.launch {
        // Marking is awaited before the service starts, so the service can already see the item
        // flagged.
        repo.markForCloudUpload(id)
        DownloadService.start(getApplication())
    }

    // ──────────────── cloud playback ────────────────

    /** URL for playing a cloud-held recording via the active backend, or null if none is active. */
    fun cloudPlayUrl(fileId: String): String? = when (activeBackend()) {
        CloudBackend.Kind.DRIVE -> CloudPlayback.playUrl(getApplication(), fileId)
        CloudBackend.Kind.SMB -> SmbPlayback.playUrl(getApplication(), fileId)
        CloudBackend.Kind.NONE -> null
    }

    // ──────────────── resume checkpoints ────────────────

    /** Checkpoint an MP4 download's playback position, stored as a time offset (ms). */
    fun saveResumeMp4(id: String, positionMs: Long, durationMs: Long) {
        val adjusted = when {
            // Multiplying before dividing keeps precision. For example, a 3_600_000 ms recording
            // resets from 3_420_000 ms on.
            durationMs > 0 && positionMs >= durationMs * 95 / 100 -> 0L
            positionMs < MIN_RESUME_MS -> 0L
            else -> positionMs
        }
        // An MP4 checkpoint stores only a time; the byte offset is written as 0.
        viewModelScope.launch { repo.saveResume(id, adjusted, 0L) }
    }

    /**
     * Checkpoint a TS download's playback position, stored as a byte offset. A position
     * at/near the start or end resets to 0 (nothing worth resuming).
     */
    fun saveResumeTs(id: String, byteOffset: Long, fileLength: Long) {
        val adjusted = when {
            byteOffset <= 0L -> 0L
            fileLength > 0 && byteOffset >= fileLength * 95 / 100 -> 0L
            // The 1% to 95% window. For a 2_000_000_000-byte file, offsets from 20_000_000 up to
            // 1_899_999_999 are kept.
            fileLength > 0 && byteOffset < fileLength / 100 -> 0L
            else -> byteOffset
        }
        // A TS checkpoint stores only a byte offset; the time is written as 0.
        viewModelScope.launch { repo.saveResume(id, 0L, adjusted) }
    }

    /** Below this, a checkpointed position isn't meaningfully different from the start. */
    private companion object {
        const val MIN_RESUME_MS = 10_000L
    }

    // ──────────────── cloud folder ────────────────

    /** Reloads the cloud listing; a request made while one is loading runs once it finishes. */
    fun refreshCloud() {
        // The backend is chosen once, before launching, so the whole listing uses one backend even
        // if settings change mid-request.
        val kind = activeBackend()
        if (kind == CloudBackend.Kind.NONE) {
            _cloud.value = CloudFilesUi()
            return
        }
        // A refresh requested mid-load only sets a flag, so any number of overlapping requests
        // collapse into a single rerun after the current one.
        if (_cloud.value.loading) {
            refreshPending = true
            return
        }
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Keeps the previous files visible while loading; only the error is cleared.
            _cloud.value = _cloud.value.copy(loading = true, error = null)
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    when (kind) {
                        CloudBackend.Kind.SMB -> {
                            val config = SmbConfigStore.activeConfig(app)
                                ?: error("Configure the SMB share in Settings → Recordings.")
                            smbApi.listFiles(config)
                        }
                        CloudBackend.Kind.DRIVE -> {
                            val token = GoogleDriveAuthManager.getAccessToken(app)
                                ?: error("Reconnect your Google account in Settings → Recordings.")
                            val folderId = driveApi.ensureFolder(token)
                            // Mapped to CloudFile so both backends feed the same UI list type.
                            driveApi.listFiles(token, folderId).map {
                                CloudFile(
                                    id = it.id,
                                    name = it.name,
                                    size = it.size,
                                    mimeType = it.mimeType,
                                    createdTimeMs = it.createdTimeMs,
                                )
                            }
                        }
                        // Not reached, because NONE returns early above. The branch is there only
                        // to make the when exhaustive.
                        CloudBackend.Kind.NONE -> emptyList()
                    }
                }
            }
            // Success replaces the whole state, so a stale error goes away. Failure keeps the last
            // good listing and adds the message.
            _cloud.value = result.fold(
                onSuccess = { files ->
                    CloudFilesUi(loading = false, files = files, totalBytes = files.sumOf { it.size })
                },
                onFailure = { e ->
                    _cloud.value.copy(loading = false, error = e.message ?: "Couldn't load cloud files.")
                },
            )
            // The flag is cleared before the rerun, and the rerun picks the active backend again,
            // so a backend switch during loading is honoured.
            if (refreshPending) {
                refreshPending = false
                refreshCloud()
            }
        }
    }

    private var refreshPending = false

    fun deleteCloud(fileId: String) {
        // The backend is captured at call time, before the coroutine runs.
        val kind = activeBackend()
        viewModelScope.launch {
            val app = getApplication<Application>()
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    when (kind) {
                        CloudBackend.Kind.DRIVE -> {
                            // A missing token or config fails the delete, and the failure is
                            // shown as the listing's error.
                            val token = GoogleDriveAuthManager.getAccessToken(app)
                                ?: error("Reconnect your Google account in Settings → Recordings.")
                            driveApi.delete(token, fileId)
                        }
                        CloudBackend.Kind.SMB -> {
                            val config = SmbConfigStore.activeConfig(app)
                                ?: error("Configure the SMB share in Settings → Recordings.")
                            smbApi.delete(config, fileId)
                        }
                        CloudBackend.Kind.NONE -> Unit
                    }
                }
            }
            // Reloads the listing after a successful delete; a failure is shown as the error.
            result.fold(
                onSuccess = { refreshCloud() },
                onFailure = { e ->
                    _cloud.value = _cloud.value.copy(error = e.message ?: "Couldn't delete cloud file.")
                },
            )
        }
    }

}
