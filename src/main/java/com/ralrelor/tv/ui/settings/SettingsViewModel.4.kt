package com.ralrelor.tv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.SyncLiveAndEpgResult
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.xtream.XtreamHttpException
import com.ralrelor.tv.core.xtream.XtreamInvalidResponseException
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials
import com.ralrelor.tv.core.xtream.XtreamNetworkException
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Excerpt: part of SettingsViewModel. This part holds the playlist save-and-sync flow,
// the cloud sync start-up, the M3U-to-Xtream upgrade pass and the sync summary and error text.
// Members declared elsewhere in the class that this part uses:
//   suspend fun loadFromStore()
//   private suspend fun refreshLicenseSnapshot()
//   private fun mutateEndpoints(transform: (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry>)
//   suspend fun beginCloudBackupPicker()
//   fun isCloudEligibleLicense(check: LicenseCheckResult): Boolean
//   fun refreshLicenseSnapshotFromCheck(check: LicenseCheckResult)
//   private suspend fun runPlaylistSaveAndSync(endpointId: String?, onlyPlaylistId: String?): SaveSyncFinish
//   private sealed class SaveSyncFinish

private fun synthesizeXtreamPlaylistXmltvUrl(base: String, user: String, password: String): String? {
    val b = base.trim().trimEnd('/')
    // Returns null if any part is blank. The caller turns that into an empty EPG URL.
    if (b.isBlank() || user.isBlank() || password.isBlank()) return null
    // If encoding throws, the raw value is used instead of giving up on the URL.
    val en = try {
        URLEncoder.encode(user, Charsets.UTF_8.name())
    } catch (_: Exception) {
        user
    }
    val ep = try {
        URLEncoder.encode(password, Charsets.UTF_8.name())
    } catch (_: Exception) {
        password
    }
    return "$b/xmltv.php?username=$en&password=$ep"
}

/**
 * Converts an M3U endpoint entry to an Xtream endpoint entry by replacing its single playlist
 * with one Xtream account built from the provided credentials.
 */
internal fun convertEndpointToXtreamTransform(
    endpointId: String,
    uiStateFlow: StateFlow<SettingsUiState>,
    creds: XtreamM3uCredentials,
): (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry> = { entries ->
    entries.map { endpoint ->
        if (endpoint.id != endpointId) endpoint else {
            val epgSynth = synthesizeXtreamPlaylistXmltvUrl(
                creds.serverBaseUrl, creds.username, creds.password,
            ).orEmpty()
            // A non-blank EPG URL already on the endpoint's first playlist wins over the
            // synthesized one, so a custom guide source survives the conversion.
            val existingEpg = endpoint.playlists.firstOrNull()?.epgUrl?.trim().orEmpty()
            val newPlaylist = XtreamPlaylistEntry(
                id = java.util.UUID.randomUUID().toString(),
                name = endpoint.name.ifBlank { uiStateFlow.value.defaultXtreamAccountName },
                serverBaseUrl = creds.serverBaseUrl,
                username = creds.username,
                password = creds.password,
                epgUrl = existingEpg.ifBlank { epgSynth },
                enabled = true,
                streamTypeLiveTv = true,
            )
            // Only the endpoint with the matching id changes. Its M3U URL is cleared and all its
            // playlists are replaced by the single new account, which gets a fresh random id on
            // every run.
            endpoint.copy(type = PlaylistType.XTREAM.name, m3uUrl = "", playlists = listOf(newPlaylist))
        }
    }
}

class SettingsViewModel(
    private val core: RalreLorCore,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    fun savePlaylistsAndSync(onDone: () -> Unit, endpointId: String?) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            when (val finish = runPlaylistSaveAndSync(endpointId, null)) {
                is SaveSyncFinish.Ok -> {
                    // The sync result is written before the store reload, so the message and EPG
                    // results reach the UI along with the refreshed data.
                    _state.update {
                        it.copy(
                            message = finish.message,
                            loading = false,
                            epg = it.epg.copy(lastRefreshResults = finish.epg),
                        )
                    }
                    loadFromStore()
                    // The screen is closed only on full success. A partial result stays open so
                    // the message can be read.
                    onDone()
                }
                is SaveSyncFinish.Partial -> {
                    _state.update {
                        it.copy(
                            message = finish.message,
                            loading = false,
                            epg = it.epg.copy(lastRefreshResults = finish.epg),
                        )
                    }
                    loadFromStore()
                }
                else -> Unit
            }
        }
    }

    /**
     * Looks for Xtream credentials behind every M3U endpoint and converts the endpoints
     * where they are found. Returns the number of converted endpoints.
     */
    private suspend fun autoUpgradeM3uEndpoints(): Int {
        var upgraded = 0
        // The loop runs over a snapshot taken before any conversion, so endpoints changed mid-loop
        // are not revisited.
        val endpoints = _state.value.endpoints
        for (endpoint in endpoints) {
            val playlistType = PlaylistType.fromStorageId(endpoint.type)
            if (playlistType != PlaylistType.M3U) continue
            val m3uUrl = endpoint.m3uUrl
            if (m3uUrl.isBlank()) continue
            // A failed or empty detection just leaves that endpoint as M3U.
            val creds = runCatching { core.detectXtreamFromM3u(m3uUrl) }.getOrNull()
                ?: continue
            convertEndpointToXtream(endpoint.id, creds)
            upgraded++
        }
        return upgraded
    }

    private fun convertEndpointToXtream(endpointId: String, creds: XtreamM3uCredentials) {
        mutateEndpoints(convertEndpointToXtreamTransform(endpointId, _state, creds))
    }

    private fun buildSyncSummary(result: SyncLiveAndEpgResult): String {
        val parts = buildList {
            // A missing live count reads as 0. Example: "Saved. 120 channel(s), 2/3 EPG feed(s)
            // (5400 programmes), movies failed: timeout."
            add("${result.liveChannelsSynced ?: 0} channel(s)")
            if (result.epg.isNotEmpty()) {
                val epgOk = result.epg.count { it.ok }
                add("$epgOk/${result.epg.size} EPG feed(s) (${result.epgInserted} programmes)")
            }
            result.moviesSynced?.let { add("$it movie(s)") }
            result.moviesError?.let { add("movies failed: $it") }
            result.seriesSynced?.let { add("$it series") }
            result.seriesError?.let { add("series failed: $it") }
        }
        return "Saved. ${parts.joinToString(", ")}."
    }

    /**
     * Uses the first endpoint only. Its first enabled account is preferred, then its first account
     * of any state, and null if it has none.
     */
    private fun firstAccountId(endpoints: List<XtreamEndpointEntry>): String? =
        endpoints.firstOrNull()?.playlists?.firstOrNull { it.enabled }?.id
            ?: endpoints.firstOrNull()?.playlists?.firstOrNull()?.id

    private fun formatSyncError(e: Throwable): String = when (e) {
        is XtreamHttpException -> "Sync failed — ${e.message}"
        is XtreamNetworkException -> "Sync failed — ${e.message}"
        is XtreamInvalidResponseException -> "Sync failed — ${e.message}"
        else -> "Sync failed — ${e.message ?: e.javaClass.simpleName}"
    }

    fun startCloudSync() {
        // The permission check runs before any state change, so a denied request leaves the UI
        // untouched.
        if (!LicensePermissions.requireOrEmit("BACKUP")) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    cloudSyncOp = CloudSyncState.CheckingLicense,
                    message = null,
                )
            }
            val typeCheck = core.checkLicense()
            // An already-eligible license skips the slower ensure call.
            if (isCloudEligibleLicense(typeCheck)) {
                refreshLicenseSnapshotFromCheck(typeCheck)
                beginCloudBackupPicker()
                return@launch
            }
            _state.update { it.copy(cloudSyncOp = CloudSyncState.EnsuringLicense) }
            val ensure = core.ensureLicense()
            if (!ensure.ok) {
                val msg = ensure.message
                    ?: ensure.error
                    ?: "Could not contact licensing portal."
                _state.update { it.copy(cloudSyncOp = CloudSyncState.Failed(msg)) }
                return@launch
            }
            refreshLicenseSnapshot()
            // A temporary license counts as no license type, so it goes to the upgrade page.
            // Lowercasing makes the type match case-insensitive.
            val lt = if (ensure.temporary) null else ensure.licenseType?.lowercase()
            if (lt in setOf("paid", "premium", "free")) {
                beginCloudBackupPicker()
            } else {
                val upgrade = core.licenseRepository.upgradePageUrl()
                _state.update {
                    it.copy(
                        cloudSyncOp = CloudSyncState.AwaitingPortalLogin(0),
                        upgradeUrl = upgrade,
                    )
                }
            }
        }
    }
}
