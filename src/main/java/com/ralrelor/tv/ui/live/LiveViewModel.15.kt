package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
    private val downloads: DownloadRepository?,
) : ViewModel() {

    internal val _state = MutableStateFlow(LiveUiState())

    companion object

    /**
     * Schedule a recording window for the given stream + programme.
     * Resolves the playlist id from the current state or falls back to
     * the user's last-selected playlist.
     */
    fun scheduleRecording(
        stream: LiveStreamEntity,
        programmeTitle: String,
        epgChannelId: String?,
        startUtc: Long,
        endUtc: Long,
        recordDirectToCloud: Boolean,
        onResult: (Result<String>) -> Unit,
    ) {
        // Without the RECORDING permission this returns silently and onResult is never called, so
        // callers must not wait on it.
        if (!LicensePermissions.requireOrEmit("RECORDING")) return
        val repo = downloads
        // With no download repository, the failure is reported at once, before any coroutine
        // starts.
        if (repo == null) {
            onResult(Result.failure(IllegalStateException("Downloads not available in this build.")))
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                // The playlist selected in the current state wins. The saved last playlist is used
                // only when that is null, and it may itself be null.
                val playlistId = _state.value.selectedPlaylistId
                    ?: settingsRepository.load().lastPlaylistId
                repo.enqueueRecording(
                    playlistId,
                    stream.stream_id,
                    stream.name,
                    programmeTitle,
                    epgChannelId,
                    startUtc,
                    endUtc,
                    recordDirectToCloud,
                )
            }
            // Whatever enqueueRecording returns is dropped, so success always reports the same
            // fixed message.
            result
                .onSuccess { onResult(Result.success("Recording scheduled")) }
                .onFailure { onResult(Result.failure(it)) }
        }
    }

    /**
     * Reports whether at least one failover source exists for [stream].
     * A failed lookup counts as no alternates.
     */
    fun hasAlternatePlaylist(
        stream: LiveStreamEntity,
        onReady: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Any exception from the lookup counts as no alternates, so onReady receives false.
            val alternates = runCatching {
                liveRepository.findFailoverSources(stream, settings)
            }.getOrDefault(emptyList())
            onReady(alternates.isNotEmpty())
        }
    }
}
