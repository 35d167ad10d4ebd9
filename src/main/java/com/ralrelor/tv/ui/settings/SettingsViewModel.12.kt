package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.deeplink.SetupDeepLinkSourceMatcher
import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds settings state and applies setup deep links for playlists and EPG sources, then saves
 * them.
 */
class SettingsViewModel : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    /**
     * Read and written from coroutines that may run on different threads.
     */
    @Volatile
    private var initialLoadStarted = false

    fun confirmSetupPlaylistDeepLink(
        request: SetupPlaylistAddRequest,
        allowUpdateExisting: Boolean,
        onDone: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            ensureLoadedInternal()

            val existing = SetupDeepLinkSourceMatcher.findMatchingEndpoint(
                state.value.endpoints,
                request,
            )
            if (existing != null && !allowUpdateExisting) {
                onDone("An identical playlist is already configured.")
                return@launch
            }

            // Only new sources are checked against the license. Updating a matching source skips
            // the check.
            if (existing == null && !canAddPlaylistSource(request.playlistType)) {
                // A license denial ends with a null error; the denial itself is reported through
                // LicensePermissions.
                onDone(null)
                return@launch
            }

            // The progress flag is set only after every early return, so a refused request never
            // leaves it set.
            _state.update {
                it.copy(
                    saveInProgress = true,
                    lastError = null,
                )
            }

            val endpointId = existing?.id ?: addEndpointInternal(request.playlistType)
            // Clears the progress flag set above before ending, so the UI does not stay in a
            // saving state.
            if (endpointId.isBlank()) {
                _state.update { it.copy(saveInProgress = false) }
                onDone(null)
                return@launch
            }

            applyPlaylistDeepLink(endpointId, request)

            // The first account of the endpoint is selected, which may differ from the account
            // matched by username.
            val selectedAccount = _state.value.endpoints
                .firstOrNull { it.id == endpointId }
                ?.playlists
                ?.firstOrNull()
                ?.id
            if (selectedAccount != null) {
                _state.update { it.copy(selectedAccountId = selectedAccount) }
            }

            savePlaylistsAndSyncInternal(onDone)
        }
    }

    fun confirmSetupEpgDeepLink(
        request: SetupEpgAddRequest,
        allowUpdateExisting: Boolean,
        onDone: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            ensureLoadedInternal()

            val existing = SetupDeepLinkSourceMatcher.findMatchingCustomEpg(
                state.value.epg.customSources,
                request.url,
            )
            if (existing != null && !allowUpdateExisting) {
                onDone("An identical EPG source is already configured.")
                return@launch
            }

            if (existing == null && !canAddEpgSource()) {
                onDone(null)
                return@launch
            }

            _state.update {
                it.copy(
                    saveInProgress = true,
                    lastError = null,
                )
            }

            if (existing != null) {
                updateCustomEpgSource(existing.id) { source ->
                    source.copy(
                        label = request.label.ifBlank { source.label },
                        url = request.url,
                        enabled = true,
                        priority = request.priority,
                    )
                }
            } else {
                // The id is "src_" followed by the current time in milliseconds.
                val id = "src_${System.currentTimeMillis()}"
                _state.update { current ->
                    current.copy(
                        epg = current.epg.copy(
                            customSources = current.epg.customSources + EpgCustomSourceEntry(
                                id = id,
                                label = request.label,
                                url = request.url,
                                enabled = true,
                                priority = request.priority,
                            ),
                        ),
                    )
                }
            }

            saveEpgSettingsInternal(refresh = true) { error ->
                if (error == null) {
                    // The success message is set only when saving and refreshing report no error.
                    _state.update { it.copy(lastSuccess = "EPG source saved") }
                }
                onDone(error)
            }
        }
    }

    // Reloads from the store on every call; the license snapshot is refreshed only on the first one.
    private suspend fun ensureLoadedInternal() {
        loadFromStore()
        // The flag is set before the license refresh, so later calls skip the refresh even if this
        // first one is still running.
        if (initialLoadStarted) return
        initialLoadStarted = true
        refreshLicenseSnapshot()
    }

    private fun canAddPlaylistSource(type: PlaylistType): Boolean {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return false
        if (type == PlaylistType.STALKER &&
            !LicensePermissions.requireOrEmit("STALKER_SUPPORT")
        ) {
            return false
        }
        // A missing limit counts as zero and blocks every add. The check uses >=, so with a limit
        // of 3 and 3 endpoints, a fourth is refused.
        if (_state.value.endpoints.size >=
            (LicensePermissions.countedValue("PLAYLIST_SRC_COUNT_") ?: 0)
        ) {
            LicensePermissions.emitDenied()
            return false
        }
        return true
    }

    private fun canAddEpgSource(): Boolean {
        if (_state.value.epg.customSources.size >=
            (LicensePermissions.countedValue("EPG_SRC_COUNT_") ?: 0)
        ) {
            LicensePermissions.emitDenied()
            return false
        }
        return true
    }

    private fun addEndpointInternal(type: PlaylistType): String {
        val id = UUID.randomUUID().toString()
        mutateEndpoints { endpoints ->
            endpoints + XtreamEndpointEntry(
                id = id,
                label = "Playlist ${endpoints.size + 1}",
                type = type,
                playlists = listOf(
                    XtreamPlaylistEntry(
                        id = UUID.randomUUID().toString(),
                        label = "Playlist 1",
                    )
                ),
            )
        }
        return id
    }

    private fun applyPlaylistDeepLink(endpointId: String, request: SetupPlaylistAddRequest) {
        updateEndpointLabel(endpointId, request.label)
        when (request) {
            is SetupPlaylistAddRequest.Xtream -> {
                updateEndpointType(endpointId, PlaylistType.XTREAM)
                updateEndpointPortalUrl(endpointId, request.portalUrl)
                // Prefers the account whose username matches after trimming, ignoring case, and
                // otherwise takes the first account. With no accounts this returns from the whole
                // function, so the EPG step below is also skipped.
                val accountId = _state.value.endpoints
                    .firstOrNull { it.id == endpointId }
                    ?.playlists
                    ?.firstOrNull { it.username.trim().equals(request.username.trim(), ignoreCase = true) }
                    ?.id
                    ?: _state.value.endpoints.firstOrNull { it.id == endpointId }?.playlists?.firstOrNull()?.id
                    ?: return
                updateAccount(endpointId, accountId) { account ->
                    account.copy(
                        label = request.accountLabel.ifBlank { account.label },
                        username = request.username,
                        password = request.password,
                    )
                }
            }

            is SetupPlaylistAddRequest.M3u -> {
                updateEndpointType(endpointId, PlaylistType.M3U)
                updateEndpointM3uUrl(endpointId, request.playlistUrl)
            }

            is SetupPlaylistAddRequest.Stalker -> {
                updateEndpointType(endpointId, PlaylistType.STALKER)
                updateEndpointPortalUrl(endpointId, request.portalUrl)
                updateEndpointMac(endpointId, request.macAddress)
            }
        }

        // A blank EPG URL leaves both the endpoint's URL and the global XMLTV URL unchanged. A
        // non-blank one overwrites both.
        if (request.epgUrl.isNotBlank()) {
            mutateEndpoints { endpoints ->
                endpoints.map { endpoint ->
                    if (endpoint.id == endpointId) endpoint.copy(epgUrl = request.epgUrl) else endpoint
                }
            }
            _state.update { current ->
                current.copy(epg = current.epg.copy(xmltvUrl = request.epgUrl))
            }
        }
    }
}
