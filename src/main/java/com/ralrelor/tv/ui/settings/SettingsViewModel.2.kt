package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.license.LicenseGate
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.license.LicenseReason
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(internal val core: RalreLorCore) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    private suspend fun refreshLicenseSnapshot() {
        val status = LicenseGate.snapshot()
        // Any verdict other than PENDING comes from the gate, including its message.
        if (status.reason != LicenseReason.PENDING) {
            _state.update { current ->
                current.copy(
                    licenseType = status.licenseType,
                    licenseTemporary = status.temporary,
                    licenseMessage = status.message,
                    licenseTemporaryDaysRemaining = status.temporaryDaysRemaining,
                )
            }
        } else {
            // The gate has no verdict yet, so fall back to the cached license.
            val license = core.licenseRepository.cached()
            // The cached license has no message, so licenseMessage keeps its previous value.
            _state.update { current ->
                current.copy(
                    licenseType = license?.licenseType,
                    licenseTemporary = license?.temporary ?: false,
                    licenseTemporaryDaysRemaining = license?.temporaryDaysRemaining,
                )
            }
        }
    }

    fun refreshLicense() {
        // Returns early while a check is already running, so refreshes do not overlap.
        if (_state.value.licenseChecking) return
        viewModelScope.launch {
            _state.update { it.copy(licenseChecking = true) }
            // Failures are swallowed so the snapshot still refreshes and licenseChecking is always
            // reset to false.
            runCatching { core.licenseRepository.evaluateOnStartup() }
            refreshLicenseSnapshot()
            _state.update { it.copy(licenseChecking = false) }
        }
    }

    fun unregisterLicense() {
        if (_state.value.licenseUnregisterBusy) return
        viewModelScope.launch {
            _state.update { it.copy(licenseUnregisterBusy = true, licenseUnregisterMessage = null) }
            val result = core.licenseRepository.unregisterDevice()
            if (result.ok) {
                // Once the device is unregistered, cloud sync drops back to Idle before the
                // license is re-evaluated.
                _state.update { it.copy(cloudSyncState = CloudSyncState.Idle) }
                runCatching { core.licenseRepository.evaluateOnStartup() }
                refreshLicenseSnapshot()
            }
            _state.update {
                it.copy(
                    licenseUnregisterBusy = false,
                    licenseUnregisterMessage = result.message ?: result.error ?: "Could not unregister this device.",
                )
            }
        }
    }


    // ── Tab selection ────────────────────────────────────────────────────────

    fun selectTab(tab: SettingsTab) {
        _state.update { it.copy(tab = tab) }
    }

    // ── Endpoint list helpers ─────────────────────────────────────────────────

    private fun mutateEndpoints(transform: (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry>) {
        _state.update { current ->
            val previousFirstEpgUrl = current.endpoints.firstOrNull()?.epgUrl
            val updatedEndpoints = transform(current.endpoints)
            val updatedFirst = updatedEndpoints.firstOrNull()
            // The EPG settings follow the EPG URL of the first endpoint.
            val newEpgState = if (updatedFirst != null && updatedFirst.epgUrl != previousFirstEpgUrl) {
                current.epg.copy(epgUrl = updatedFirst.epgUrl)
            } else {
                current.epg
            }
            current.copy(
                endpoints = updatedEndpoints,
                epg = newEpgState,
            )
        }
    }

    // For Xtream endpoints, derives the EPG URL from the chosen EPG playlist,
    // else the first enabled playlist, else the first playlist.
    private fun XtreamEndpointEntry.withSyncedEpgUrl(): XtreamEndpointEntry {
        // Non-Xtream entries, a blank portal URL or an empty playlist list leave the entry
        // unchanged.
        if (PlaylistType.fromStorageId(type) != PlaylistType.XTREAM || portalUrl.isBlank()) return this
        val sourcePlaylist = playlists.firstOrNull { it.id == epgPlaylistId }
            ?: playlists.firstOrNull { it.enabled }
            ?: playlists.firstOrNull()
            ?: return this
        return copy(
            epgPlaylistId = sourcePlaylist.id,
            epgUrl = EpgRepository.buildXtreamEpgUrl(
                serverUrl = portalUrl,
                username = sourcePlaylist.username,
                password = sourcePlaylist.password,
            ),
        )
    }

    // ── Add ───────────────────────────────────────────────────────────────────

    fun addEndpoint(type: PlaylistType = PlaylistType.XTREAM): String {
        // An empty id means the add was denied, so callers must check for it.
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return ""
        if (
            type == PlaylistType.STALKER &&
            !LicensePermissions.requireOrEmit("STALKER_SUPPORT")
        ) return ""
        // Without a counted limit the maximum is 0, so every add is denied.
        val max = LicensePermissions.countedValue("PLAYLIST_SRC_COUNT_") ?: 0
        // For example, with max 3 and 3 endpoints the add is denied.
        if (_state.value.endpoints.size >= max) {
            LicensePermissions.emitDenied()
            return ""
        }
        val newId = UUID.randomUUID().toString()
        mutateEndpoints {
            it + XtreamEndpointEntry(
                id = newId,
                type = type.storageId,
                playlists = if (type == PlaylistType.XTREAM) listOf(XtreamPlaylistEntry()) else emptyList(),
                isDefault = it.isEmpty(),
            ).let { ep -> if (type == PlaylistType.XTREAM) ep.withSyncedEpgUrl() else ep }
        }
        return newId
    }

    // ── Update source type ────────────────────────────────────────────────────

    fun updateEndpointType(endpointId: String, type: PlaylistType) {
        if (type == PlaylistType.STALKER && !LicensePermissions.requireOrEmit("STALKER_SUPPORT")) return
        mutateEndpoints { list ->
            list.map { ep ->
                if (ep.id != endpointId) ep
                else ep.copy(
                    type = type.storageId,
                    playlists = if (type == PlaylistType.XTREAM && ep.playlists.isEmpty())
                        listOf(XtreamPlaylistEntry()) else ep.playlists,
                    m3uUrl = if (type != PlaylistType.M3U) "" else ep.m3uUrl,
                    stalkerMac = if (type != PlaylistType.STALKER) "" else ep.stalkerMac,
                ).let { updated ->
                    if (type == PlaylistType.XTREAM) updated.withSyncedEpgUrl() else updated
                }
            }
        }
    }

    // ── M3U fields ────────────────────────────────────────────────────────────

    fun updateEndpointM3uUrl(endpointId: String, url: String) {
        mutateEndpoints { list ->
            list.map { ep ->
                if (ep.id != endpointId) ep else ep.copy(m3uUrl = url)
            }
        }
    }

    // ── Stalker fields ────────────────────────────────────────────────────────

    fun updateEndpointMac(endpointId: String, mac: String) {
        mutateEndpoints { list ->
            list.map { ep ->
                if (ep.id != endpointId) ep else ep.copy(stalkerMac = mac)
            }
        }
    }

}
