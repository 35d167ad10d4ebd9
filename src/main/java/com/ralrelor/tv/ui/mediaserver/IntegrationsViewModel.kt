/*
 * Keeps the media-server integrations screen state in one StateFlow and updates it from repository
 * calls launched in viewModelScope. Direct connect, remove and library toggles each call the
 * repository and then reload the connection list. Plex linking requests a PIN, shows its code and
 * link URL, and then polls every two seconds, up to 60 times, until the PIN is claimed, an error
 * occurs or the attempts run out. Only one link attempt runs at a time, because starting a new one
 * cancels the stored job.
 */
package com.ralrelor.tv.ui.mediaserver

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.mediaserver.PlexPin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class IntegrationsViewModel(
    private val mediaServers: MediaServerRepository,
) : ViewModel() {

    /**
     * The state is mutable only here; the UI sees the read-only view exposed below.
     */
    private val _state = MutableStateFlow(IntegrationsUiState())
    val state: StateFlow<IntegrationsUiState> = _state.asStateFlow()

    /**
     * Holds the running link attempt, including its polling, so that a repeated linkPlex can
     * cancel it.
     */
    private var plexLinkJob: Job? = null

    init {
        // The connection list loads as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // update may re-run its lambda if the state changes at the same time, so connections()
            // can be called more than once per refresh.
            _state.update { it.copy(connections = mediaServers.connections()) }
        }
    }

    fun connect(
        provider: String,
        serverUrl: String,
        username: String,
        password: String,
        apiKey: String,
    ) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            // Any exception from connect is turned into the message text, with a generic fallback
            // when it has no message.
            runCatching {
                mediaServers.connect(
                    provider = provider,
                    serverUrl = serverUrl,
                    username = username,
                    password = password,
                    apiKey = apiKey,
                )
            }.fold(
                onSuccess = {
                    _state.update {
                        it.copy(
                            connections = mediaServers.connections(),
                            busy = false,
                            message = "Connected.",
                        )
                    }
                },
                onFailure = { error ->
                    _state.update {
                        it.copy(
                            busy = false,
                            message = error.message ?: "Could not connect.",
                        )
                    }
                },
            )
        }
    }

    fun linkPlex() {
        // Cancelling the previous job also stops its pollPlex loop, so two polls never update the
        // code together.
        plexLinkJob?.cancel()
        plexLinkJob = viewModelScope.launch {
            // Clears the old code so a stale PIN is not shown while the new one is requested.
            _state.update { it.copy(busy = true, message = null, plexCode = null) }
            runCatching { mediaServers.beginPlexLink() }
                .fold(
                    onSuccess = { pin ->
                        _state.update {
                            it.copy(
                                busy = false,
                                message = "Waiting for you to enter the code on your phone.",
                                plexCode = pin.code,
                                plexLinkUrl = pin.linkUrl,
                            )
                        }
                        pollPlex(pin)
                    },
                    onFailure = { error ->
                        if (error is CancellationException) throw error
                        _state.update {
                            it.copy(
                                busy = false,
                                message = error.message ?: "Plex could not start the link.",
                            )
                        }
                    },
                )
        }
    }

    fun remove(connectionId: String) {
        viewModelScope.launch {
            mediaServers.remove(connectionId)
            refresh()
        }
    }

    fun setLibraryEnabled(
        connectionId: String,
        libraryId: String,
        enabled: Boolean,
    ) {
        viewModelScope.launch {
            mediaServers.setLibraryEnabled(connectionId, libraryId, enabled)
            refresh()
        }
    }

    // Checks the PIN repeatedly until it is claimed, fails, or the attempts run out.
    private suspend fun pollPlex(pin: com.ralrelor.tv.core.mediaserver.PlexPin) {
        // 60 attempts at 2,000 ms each give roughly 120 seconds, plus the time each poll takes.
        repeat(60) {
            // The wait comes before each check, so the first poll happens two seconds after the
            // code appears.
            delay(PLEX_POLL_INTERVAL_MS)
            runCatching { mediaServers.pollPlexLink(pin) }
                .onSuccess { linked ->
                    if (linked) {
                        _state.update {
                            it.copy(
                                connections = mediaServers.connections(),
                                message = "Plex servers added.",
                                plexCode = null,
                            )
                        }
                        // A non-local return that ends pollPlex from inside the inline lambdas.
                        return
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A failure clears the code, and its message may be null, which leaves no
                    // message shown.
                    _state.update { it.copy(message = error.message, plexCode = null) }
                    return
                }
        }
        // Reached only when all 60 polls returned false.
        _state.update { it.copy(message = "The Plex code expired. Try again.", plexCode = null) }
    }

    private companion object {
        const val PLEX_POLL_INTERVAL_MS = 2_000L
    }
}
