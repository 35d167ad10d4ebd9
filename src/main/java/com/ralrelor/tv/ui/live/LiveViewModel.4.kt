package com.ralrelor.tv.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.xtream.LiveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveViewModel(
    private val liveRepository: LiveRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state

    private var playlistChosenByUser: Boolean = false

    fun selectPlaylist(playlistId: String) {
        playlistChosenByUser = true
        _state.update {
            it.copy(
                selectedPlaylistId = playlistId,
                selectedCategoryId = null,
            )
        }
        viewModelScope.launch {
            settingsRepository.patch { it.copy(lastPlaylistId = playlistId) }
            refreshLists()
        }
    }

    fun selectPlaylistCategory(playlistId: String, categoryId: Long) {
        playlistChosenByUser = true
        _state.update {
            // Clearing streams and raising isListLoading keeps the previous category's channels
            // off screen while this one loads.
            it.copy(
                selectedPlaylistId = playlistId,
                selectedCategoryId = categoryId,
                streams = emptyList(),
                isListLoading = true,
            )
        }
        viewModelScope.launch {
            val settings = settingsRepository.load()
            // Compared against the persisted playlist before loading, so the save and list refresh
            // below run only when this pick switches playlist.
            val playlistChanged = settings.lastPlaylistId != playlistId
            runCatching { buildCategoryStreams(settings, playlistId, categoryId) }
                .onSuccess { sorted ->
                    // Only apply the result if the user has not moved to another playlist or category meanwhile
                    _state.update { state ->
                        if (state.selectedPlaylistId == playlistId && state.selectedCategoryId == categoryId) {
                            state.copy(streams = sorted, isListLoading = false)
                        } else {
                            state
                        }
                    }
                    // The selection is rechecked after the load because the user may have picked
                    // another playlist meanwhile, and an outdated pick must not overwrite
                    // lastPlaylistId.
                    if (playlistChanged && _state.value.selectedPlaylistId == playlistId) {
                        settingsRepository.patch { it.copy(lastPlaylistId = _state.value.selectedPlaylistId) }
                        // patch suspends, so the selection is checked again before refreshing
                        // lists.
                        if (_state.value.selectedPlaylistId == playlistId) {
                            refreshLists(reloadCategories = false)
                        }
                    }
                    // The guide fill runs only for a non-empty result that still matches the
                    // current playlist and category.
                    if (sorted.isNotEmpty()) {
                        if (_state.value.selectedPlaylistId == playlistId &&
                            _state.value.selectedCategoryId == categoryId
                        ) {
                            requestOmniGuideFill(categoryId, sorted, playlistId)
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(isListLoading = false, error = e.message) }
                }
        }
    }

    fun snapshotStreamsForCategory(categoryId: Long, onReady: (List<LiveStreamEntity>) -> Unit) {
        viewModelScope.launch {
            val playlistId = _state.value.selectedPlaylistId
            val streams = liveRepository.listStreams(playlistId, categoryId)
            val settings = settingsRepository.load()
            onReady(applyChannelFilter(settings, playlistId, streams))
        }
    }

    fun searchStreams(query: String, onReady: (List<LiveStreamEntity>) -> Unit) {
        val trimmed = query.trim()
        // A blank or whitespace-only query answers at once with an empty list and never reaches
        // the repository.
        if (trimmed.isEmpty()) {
            onReady(emptyList())
            return
        }
        viewModelScope.launch {
            val playlistId = _state.value.selectedPlaylistId
            val settings = settingsRepository.load()
            val streams = liveRepository.listStreams(playlistId, null)
            val filtered = applyChannelFilter(settings, playlistId, streams)
            // Matching is a case-insensitive substring test, so "news" matches "World News HD".
            val matches = filtered.filter { stream ->
                stream.name.contains(trimmed, ignoreCase = true)
            }.sortedBy { it.name }
            onReady(matches)
        }
    }

    fun streamById(streamId: Long, onReady: (LiveStreamEntity?) -> Unit) {
        viewModelScope.launch {
            val stream = liveRepository.getStream(_state.value.selectedPlaylistId, streamId)
            onReady(stream)
        }
    }

}
