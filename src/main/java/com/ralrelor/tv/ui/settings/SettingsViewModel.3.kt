package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.playlist.PortalTestResult
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val core: RalreLorCore,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())

    val state: StateFlow<SettingsUiState> = _state

    fun testConnection(endpointId: String, accountId: String?) {
        // The endpoint and account are read once here; edits made while the test runs are not seen
        // by it.
        val endpoint = _state.value.endpoints.firstOrNull { it.id == endpointId } ?: return
        val account = accountId?.let { id -> endpoint.playlists.firstOrNull { it.id == id } }
        // Results are keyed by account id when one is given, otherwise by endpoint id, so each
        // card keeps its own test state.
        val key = accountId ?: endpointId
        viewModelScope.launch {
            // Mark this card as testing — leaves every other card's last result intact.
            _state.update {
                it.copy(connectionTests = it.connectionTests + (key to ConnectionTestState(testing = true)))
            }

            // An M3U endpoint whose URL turns out to be an Xtream Codes server is
            // converted to Xtream in place instead of being tested as M3U.
            if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.M3U && endpoint.m3uUrl.isNotBlank()) {
                // A failed detection counts as "not Xtream" and falls through to the normal M3U
                // test.
                val creds = runCatching { core.detectXtreamFromM3u(endpoint.m3uUrl) }.getOrNull()
                if (creds != null) {
                    convertEndpointToXtream(endpointId, creds)
                    val convertedLabel = endpoint.label.ifBlank { "this server" }
                    _state.update {
                        it.copy(
                            connectionTests = it.connectionTests - key,
                            urlError = "Detected Xtream Codes API — converted “$convertedLabel” to Xtream Codes.",
                        )
                    }
                    return@launch
                }
            }

            // Any exception becomes a failed result with no HTTP code, so the card never stays
            // stuck in the testing state.
            val result = runCatching { core.testConnection(endpoint, account) }
                .getOrElse { e ->
                    val msg = e.message ?: e.javaClass.simpleName
                    PortalTestResult(null, false, "Test failed — $msg")
                }
            _state.update {
                it.copy(
                    connectionTests = it.connectionTests + (key to ConnectionTestState(
                        testing = false,
                        httpCode = result.httpCode,
                        ok = result.ok,
                        message = result.message,
                    )),
                )
            }
        }
    }

    fun refreshPlaylistInfo() {
        // Skips the call while a fetch is already marked as loading.
        if (_state.value.playlistInfo.loading) return
        viewModelScope.launch {
            _state.update { it.copy(playlistInfo = it.playlistInfo.copy(loading = true, error = null)) }
            val outcome = runCatching { core.fetchPlaylistInfo() }
            _state.update {
                it.copy(
                    playlistInfo = if (outcome.isSuccess) {
                        PlaylistInfoState(
                            loading = false,
                            fetched = true,
                            entries = outcome.getOrThrow(),
                            error = null,
                        )
                    } else {
                        // On failure the previously fetched entries are kept and only the error is
                        // replaced.
                        it.playlistInfo.copy(
                            loading = false,
                            fetched = true,
                            error = outcome.exceptionOrNull()?.message
                                ?: outcome.exceptionOrNull()?.javaClass?.simpleName,
                        )
                    },
                )
            }
        }
    }

    // ── Playlist endpoint + account ops ────────────────────────────────

    fun removeEndpoint(endpointId: String) {
        mutateEndpoints { eps -> eps.filterNot { it.id == endpointId } }
        // If the active playlist was inside the endpoint that just got removed,
        // fall back to the first account that is still left.
        _state.update { s ->
            val activeStillExists = s.endpoints.any { ep -> ep.playlists.any { it.id == s.lastPlaylistId } }
            if (activeStillExists) s else s.copy(lastPlaylistId = firstAccountId(s.endpoints))
        }
    }

    fun updateEndpointLabel(endpointId: String, label: String) = mutateEndpoints { eps ->
        eps.map { if (it.id == endpointId) it.copy(label = label) else it }
    }

    fun updateEndpointPortalUrl(endpointId: String, url: String) = mutateEndpoints { eps ->
        eps.map { ep ->
            if (ep.id != endpointId) return@map ep
            // A URL that matches no known type keeps the endpoint's current type.
            val newType = XtreamUrlParser.detectType(url)?.name ?: ep.type
            ep.copy(url = url, type = newType)
        }
    }

    fun addAccount(endpointId: String) {
        // Without the PLAYLIST permission nothing is added.
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        mutateEndpoints { eps ->
            eps.map { ep ->
                if (ep.id != endpointId) return@map ep
                val blank = XtreamPlaylistEntry(id = XtreamPlaylistRepository.generateId())
                ep.copy(playlists = ep.playlists + blank)
            }
        }
    }

    fun removeAccount(endpointId: String, accountId: String) {
        mutateEndpoints { eps ->
            eps.map { ep ->
                if (ep.id != endpointId) return@map ep
                ep.copy(playlists = ep.playlists.filterNot { it.id == accountId })
            }
        }
        // The active playlist is reset only when it was the account just removed.
        _state.update { s ->
            if (s.lastPlaylistId != accountId) s else s.copy(lastPlaylistId = firstAccountId(s.endpoints))
        }
    }

    /**
     * Unknown endpoint or account ids leave the list unchanged.
     */
    fun updateAccount(endpointId: String, accountId: String, transform: (XtreamPlaylistEntry) -> XtreamPlaylistEntry) =
        mutateEndpoints { eps ->
            eps.map { ep ->
                if (ep.id != endpointId) return@map ep
                ep.copy(playlists = ep.playlists.map { pl ->
                    if (pl.id != accountId) pl else transform(pl)
                })
            }
        }

    fun selectActivePlaylist(accountId: String) {
        // The id is stored as given, with no check that such an account exists.
        _state.update { it.copy(lastPlaylistId = accountId) }
    }

}
