package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveViewModel : ViewModel() {
    private val liveRepository = LiveRepository.getInstance(MainApp.instance)
    private val settingsRepository = SettingsRepository(MainApp.instance)
    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    // Group preview job and a sequence counter; clearing bumps the counter so any
    // in-flight preview is invalidated.
    private var groupPreviewJob: kotlinx.coroutines.Job? = null
    private var groupPreviewSeq = 0

    fun streamByLibrary(
        libraryId: String,
        streamId: Long,
        onReady: (LiveStreamEntity?) -> Unit,
    ) {
        // Runs on viewModelScope, so onReady is never called once the view model is cleared before
        // the lookup finishes.
        viewModelScope.launch {
            val stream = liveRepository.getStreamByLibrary(libraryId, streamId)
            onReady(stream)
        }
    }

    /**
     * An empty key list is still passed to the repository.
     */
    fun streamsByLibrary(keys: List<Pair<String, Long>>, onReady: (List<LiveStreamEntity>) -> Unit) {
        viewModelScope.launch {
            onReady(liveRepository.getStreamsByLibrary(keys))
        }
    }

    /**
     * Select a user playlist as the list source.
     * Playlist items are kept in the settings (library id + stream id), so load streams by key.
     */
    fun selectUserPlaylist(playlistId: String) {
        // The list is emptied and flagged loading before the coroutine starts, so the previous
        // category's streams are never shown under the playlist; the same category id is passed to
        // the OmniGuide fill.
        _state.update {
            it.copy(
                selectedCategoryId = -1000002L,
                isLoadingStreams = true,
                streams = emptyList(),
            )
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            val playlist = settings.userPlaylists.firstOrNull { it.id == playlistId }
            // An unknown playlist id or one with no live items gives no pairs; the next line then
            // skips the repository call and still clears both loading flags.
            val pairs = playlist?.items.orEmpty()
                .filter { it.kind == "live" }
                .map { it.libraryId to it.itemId }
            val streams = if (pairs.isEmpty()) emptyList() else liveRepository.getStreamsByLibrary(pairs)
            // Merges into the current state, so fields changed while the load ran are kept.
            _state.update { current ->
                current.copy(isLoading = false, isLoadingStreams = false, streams = streams)
            }

            // Fill OmniGuide for the playlist's streams under a per-playlist cache key.
            requestOmniGuideFill(-1000002L, streams, cacheKey = "u:$playlistId")
        }
    }

    // ---- Group preview resolvers ------------------------------------------------------
    // Each loads a group's streams and keeps only the first 12 for the preview.

    /** Resolve the first few streams of a category for its preview. */
    fun previewGroup(playlistId: String, categoryId: Long, title: String) {
        startGroupPreview(liveGroupPreviewKey(playlistId, categoryId), title) {
            val settings = settingsRepository.load()
            buildCategoryStreams(settings, playlistId, categoryId).take(12)
        }
    }

    /** Resolve the first few streams of a user-playlist preview row. */
    fun previewUserPlaylist(playlistId: String, title: String) {
        startGroupPreview(liveUserPlaylistPreviewKey(playlistId), title) {
            val settings = settingsRepository.load()
            val playlist = settings.userPlaylists.firstOrNull { it.id == playlistId }
            val pairs = playlist?.items.orEmpty()
                .filter { it.kind == "live" }
                .map { it.libraryId to it.itemId }
            // As above, an unknown playlist or one without live items yields an empty preview with
            // no repository call.
            if (pairs.isEmpty()) emptyList() else liveRepository.getStreamsByLibrary(pairs).take(12)
        }
    }

    /** Clear any shown group preview list. */
    fun clearGroupPreview() {
        groupPreviewSeq++                 // invalidate any in-flight preview
        groupPreviewJob?.cancel()
        groupPreviewJob = null
        _state.update { it.copy(groupPreview = null) }
    }

}
