package com.ralrelor.tv.ui.live

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets
import com.ralrelor.tv.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LiveViewModel(
    internal val repository: MetadataRepository,
    internal val settingsRepository: SettingsRepository,
    application: Application,
) : ViewModel() {
    /**
     * Null when the application is not an RalreLorApplication, so addReminder always reports
     * failure without launching.
     */
    private val downloads: DownloadRepository? = (application as? RalreLorApplication)?.downloads

    internal val _state = MutableStateFlow(LiveUiState())

    internal val _channelSearch = MutableStateFlow("")

    /** Channel EPG timezone override. */
    fun setChannelEpgOffset(stream: LiveStreamEntity, hours: Double, onApplied: () -> Unit) {
        viewModelScope.launch {
            settingsRepository.patch(channelEpgOffsetPatch(stream, hours))
            // Runs only after the patch has finished, so callers can re-read the new offset in it;
            // if the patch throws, it never runs.
            onApplied()
        }
    }

    fun setCategoryEpgOffset(libraryId: String, playlistId: String, categoryId: Long, hours: Double, onApplied: () -> Unit = {}) {
        viewModelScope.launch {
            settingsRepository.patch(categoryEpgOffsetPatch(libraryId, playlistId, categoryId, hours))
            onApplied()
        }
    }

    /** Resolve the EPG offset in hours for a stream from the stored channel and category offsets. */
    fun resolveChannelEpgOffset(stream: LiveStreamEntity, onReady: (Double) -> Unit) {
        viewModelScope.launch {
            val s = settingsRepository.load()
            onReady(
                EpgTimezoneOffsets.resolveOffsetHours(
                    stream,
                    s.epgChannelTimezoneOffsets,
                    s.epgCategoryTimezoneOffsets,
                ),
            )
        }
    }

    fun resolveCategoryEpgOffset(libraryId: String, playlistId: String, categoryId: Long, onReady: (Double) -> Unit) {
        viewModelScope.launch {
            val map = settingsRepository.load().epgCategoryTimezoneOffsets
            val key = EpgTimezoneOffsets.categoryKey(libraryId, playlistId, categoryId)
            // A category with no stored override resolves to 0.0 hours, meaning no shift.
            onReady(map[key] ?: 0.0)
        }
    }

    fun addReminder(
        stream: LiveStreamEntity,
        programmeTitle: String,
        epgChannelId: String?,
        startUtc: Long,
        endUtc: Long,
        onResult: (Result<String>) -> Unit,
    ) {
        val d = downloads
        // This failure reaches onResult synchronously, before any coroutine starts.
        if (d == null) {
            onResult(Result.failure(IllegalStateException("Reminders not available in this build.")))
            return
        }
        viewModelScope.launch {
            // Errors from the settings load or the enqueue are passed to onResult as a failure
            // instead of being thrown.
            runCatching {
                d.enqueueReminder(
                    playlistId = _state.value.selectedPlaylistId ?: settingsRepository.load().lastPlaylistId,
                    streamId = stream.stream_id,
                    channelName = stream.name,
                    programmeTitle = programmeTitle,
                    epgChannelId = epgChannelId,
                    permanentStartUtc = startUtc,
                    permanentStopUtc = endUtc,
                )
            }.onSuccess {
                onResult(Result.success("Reminder set"))
            }.onFailure { e ->
                onResult(Result.failure(e))
            }
        }
    }

    private data class Quint<A, B, C, D, E>(
        val a: A, val b: B, val c: C, val d: D, val e: E
    )

    companion object
}
