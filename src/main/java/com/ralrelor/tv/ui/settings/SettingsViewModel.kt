/*
 * Holds the settings screen's state in one StateFlow of SettingsUiState and turns user actions
 * into new copies of that state, patches of the settings repository, and calls on the core object
 * for playlist sync, license checks, cloud backup, EPG refresh and app updates. Most editors
 * change only the in-memory state, and a matching save method later writes it; the display and
 * cloud-recording setters also launch a repository patch right away. After a write that can change
 * stored data, loadFromStore rebuilds the stored part of the state from the repository and keeps
 * transient fields such as busy flags and messages. Network and storage work runs in
 * viewModelScope coroutines. Several actions check a busy, checking or loading flag first, so a
 * second run does not start while one is under way.
 */
package com.ralrelor.tv.ui.settings

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.tv.core.PlaylistSyncOutcome
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.SyncFromCloudOutcome
import com.ralrelor.tv.core.SyncLiveAndEpgResult
import com.ralrelor.tv.core.UploadToCloudOutcome
import com.ralrelor.tv.core.backup.CloudBackupListResult
import com.ralrelor.tv.core.deeplink.SetupDeepLinkSourceMatcher
import com.ralrelor.tv.core.deeplink.SetupEpgAddRequest
import com.ralrelor.tv.core.deeplink.SetupPlaylistAddRequest
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.epg.EpgRefreshResult
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.license.GoogleDeviceRegisterResult
import com.ralrelor.tv.core.license.LicenseCheckResult
import com.ralrelor.tv.core.license.LicenseGate
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.license.LicenseReason
import com.ralrelor.tv.core.playlist.PortalTestResult
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot
import com.ralrelor.tv.core.settings.LiveTvEngine
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.TvTextSizeTier
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.settings.liveGroupLayoutKey
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials
import com.ralrelor.tv.update.AppUpdater
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The core object is the only dependency, and every repository, sync, license and cloud call goes
 * through it; the state lives only as long as this view model.
 */
class SettingsViewModel(internal val core: RalreLorCore) : ViewModel() {

    /**
     * Internal rather than private, so code outside the class in the same module can reach it; the
     * class hands itself to helpers such as CheckAndUpdateFileProgress and
     * ConfirmSetupEpgDoneCallback.
     */
    internal val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Shared by ensureLoaded and ensureLoadedInternal: whichever of them runs first sets it, and
     * from then on both skip the license snapshot step.
     */
    @Volatile
    private var initialLoadStarted = false

    // Downloaded APK that waits until the user allows installs from this app.
    private var pendingInstallApkPath: String? = null

    init {
        PerfLog.event("SettingsViewModel.init")
    }

    /**
     * Loads settings from the store and then the license snapshot, only on the first call.
     */
    fun ensureLoaded() {
        // The flag is set before the coroutine starts, so a repeated call made while the first
        // load is still running returns here instead of loading a second time.
        if (initialLoadStarted) return
        initialLoadStarted = true
        viewModelScope.launch {
            val stopwatch = PerfLog.start("SettingsViewModel.ensureLoaded")
            // The start time is read only when perf logging is on; otherwise u0 stays 0 and the
            // log line below is skipped, so no timing work is done.
            var u0 = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            loadFromStore()
            if (PerfLog.enabled) Log.d("OMPerf", "SettingsViewModel.loadFromStore took ${SystemClock.uptimeMillis() - u0}ms")
            u0 = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
            // Runs after the store load, so the license fields are written on top of a state that
            // already holds the stored settings.
            refreshLicenseSnapshot()
            if (PerfLog.enabled) Log.d("OMPerf", "SettingsViewModel.refreshLicenseSnapshot took ${SystemClock.uptimeMillis() - u0}ms")
            stopwatch.stop()
        }
    }

    /**
     * Reloads settings from the store.
     */
    fun reloadFromStore() {
        viewModelScope.launch {
            loadFromStore()
        }
    }

    /**
     * Reads the stored settings and the device identity once, then builds every stored field of
     * the state in one update; transient fields such as busy, message, connection tests and cloud
     * sync state carry over through copy.
     */
    internal suspend fun loadFromStore() {
        val s = core.settingsRepository.load()
        // Only the first endpoint feeds the endpoint EPG editor; with no endpoints the editor gets
        // enabled true, an empty URL and priority 0.
        val ep = s.endpoints.firstOrNull()
        val identity = core.licenseRepository.deviceIdentity()
        // The update block can run more than once if the state changes at the same moment, so it
        // only computes values from s and st and makes no calls with side effects.
        _state.update { st ->
            val accountOptions = buildAccountOptions(s)
            // Keep the current selection only while it still names a known playlist.
            val selectedPlaylistId = st.groups.selectedPlaylistId
                ?.takeIf { id -> accountOptions.any { it.playlistId == id } }
                ?: s.lastPlaylistId
                ?: accountOptions.firstOrNull()?.playlistId
            // Created time and then name break ties between playlists with the same sort order, so
            // the order does not depend on stored order.
            val userPlaylistsSorted = s.userPlaylists.sortedWith(
                compareBy(SortUserPlaylistsBySortOrder, SortUserPlaylistsByCreatedAt, SortUserPlaylistsByName),
            )
            // The nested copy calls pass their leading arguments by position, so each value lands
            // on the state class's parameters in declaration order; reordering those constructor
            // parameters would silently move values into other fields.
            st.copy(
                endpoints = s.endpoints,
                lastPlaylistId = s.lastPlaylistId,
                hardwareId = identity.motherboardUuid,
                macAddress = identity.mac,
                epg = st.epg.copy(
                    ep?.epgEnabled ?: true,
                    ep?.epgUrl ?: "",
                    ep?.epgPriority ?: 0,
                    s.epgCustomSources,
                    s.epgAutoUpdateEnabled,
                    s.epgAutoUpdateTimeLocal,
                    s.epgAutoUpdateIntervalHours,
                    s.epgDownloadOnLaunch,
                    s.epgRetentionDaysPast,
                    s.epgRetentionDaysFuture,
                    s.epgDownloadTimeoutSeconds,
                    s.omniEpgFallbackEnabled,
                    sourceLastUpdated = s.epgSourceLastUpdated,
                ),
                subtitles = st.subtitles.copy(
                    s.defaultSubtitleLanguage,
                    s.opensubtitlesUsername,
                    s.opensubtitlesPassword,
                ),
                player = st.player.copy(
                    s.playbackInfoDisplaySeconds,
                    s.playerTimeoutSeconds,
                    s.livePlaybackBufferTier,
                    s.vodPlaybackBufferTier,
                    s.liveTimeshiftEnabled,
                    s.liveDiskBufferMb,
                    s.xtreamUserAgent,
                    s.developerMode,
                    s.preferSoftwareDecoder,
                    LiveTvEngine.fromStorageId(s.liveTvEngine),
                    s.streamFailoverEnabled,
                    s.streamFailoverBufferThreshold,
                    s.streamFailoverBufferWindowSeconds,
                    s.streamFailoverLoadTimeoutSeconds,
                    s.maxConnectionsWarningEnabled,
                ),
                display = st.display.copy(
                    TvTextSizeTier.fromStorageId(s.tvTextSizeTier),
                    s.tvShowClock,
                    s.tvReturnToCurrentLiveGroupAfterExtendedPlayback,
                ),
                recordings = st.recordings.copy(
                    s.cloudSaveEnabled,
                    s.cloudAutoUploadRecordings,
                    s.cloudAutoUploadVod,
                    s.cloudMaxTotalSizeMb,
                    s.cloudWifiOnly,
                    s.vodRetryOnError,
                ),
                cloudBackupPassword = st.cloudBackupPassword.copy(
                    configured = core.cloudBackupPasswordConfigured(),
                ),
                groups = st.groups.copy(
                    accountOptions,
                    selectedPlaylistId,
                    buildGroupBlock(s, selectedPlaylistId),
                    userPlaylistsSorted,
                ),
            )
        }
    }

    /** Joins the non-blank endpoint and playlist labels, falling back to the playlist id. */
    private fun labelFor(ep: XtreamEndpointEntry, pl: XtreamPlaylistEntry): String {
        // For example, endpoint label "Home" with playlist label "Kids" gives "Home · Kids"; a
        // blank endpoint label gives just "Kids"; both blank gives the playlist id.
        val joined = listOfNotNull(
            ep.label.takeIf { it.isNotBlank() },
            pl.label.takeIf { it.isNotBlank() },
        ).joinToString(" \u00b7 ")
        return joined.ifBlank { pl.id }
    }

    /**
     * One option per playlist, in endpoint order and then playlist order inside each endpoint; an
     * endpoint with no playlists adds no option.
     */
    private fun buildAccountOptions(s: AppSettings): List<AccountOption> =
        s.endpoints.flatMap { ep ->
            ep.playlists.map { pl ->
                AccountOption(pl.id, ep.id, labelFor(ep, pl))
            }
        }

    /**
     * Returns null when no playlist is selected or when any of the ids cannot be found, so the
     * group layout section shows nothing instead of a stale block.
     */
    private fun buildGroupBlock(s: AppSettings, playlistId: String?): GroupLayoutBlock? {
        if (playlistId.isNullOrBlank()) return null
        // The normalizer may map the chosen playlist onto other layout ids, so the block is keyed
        // by layoutPlaylistId and libraryId, not by the id that was passed in.
        val (layoutPlaylistId, libraryId) = SettingsNormalizer.effectiveLayoutIds(s, playlistId) ?: return null
        val ep = s.endpoints.firstOrNull { it.id == libraryId } ?: return null
        val pl = ep.playlists.firstOrNull { it.id == layoutPlaylistId } ?: return null
        // A playlist with no stored layout gets empty hidden and order lists, which is the same as
        // the default layout that mutateLayoutAction drops from storage.
        val layout = s.liveGroupLayouts.firstOrNull {
            it.playlistId == layoutPlaylistId && it.libraryId == libraryId
        }
        return GroupLayoutBlock(
            layoutPlaylistId,
            libraryId,
            labelFor(ep, pl),
            layout?.hiddenCategories ?: emptyList(),
            layout?.hiddenChannels ?: emptyList(),
            layout?.categoryOrder ?: emptyList(),
        )
    }

    /**
     * With a settled gate verdict the state copies all four license fields from it, message
     * included; while the verdict is PENDING the cached license fills type, temporary flag and
     * days left, and the current message stays as it is.
     */
    private suspend fun refreshLicenseSnapshot() {
        val status = LicenseGate.snapshot()
        if (status.reason != LicenseReason.PENDING) {
            _state.update { current ->
                current.copy(
                    licenseType = status.licenseType,
                    temporary = status.temporary,
                    licenseMessage = status.message,
                    temporaryDaysRemaining = status.temporaryDaysRemaining,
                )
            }
        } else {
            // The gate has no verdict yet, so fall back to the cached license.
            val license = core.licenseRepository.cached()
            _state.update { current ->
                current.copy(
                    licenseType = license?.licenseType,
                    temporary = license?.temporary ?: false,
                    temporaryDaysRemaining = license?.temporaryDaysRemaining,
                )
            }
        }
    }

    /**
     * Errors from evaluateOnStartup are swallowed by runCatching, so the snapshot is still
     * refreshed and licenseChecking is always cleared afterwards.
     */
    fun refreshLicense() {
        if (_state.value.licenseChecking) return
        viewModelScope.launch {
            _state.update { it.copy(licenseChecking = true) }
            runCatching { core.licenseRepository.evaluateOnStartup() }
            refreshLicenseSnapshot()
            _state.update { it.copy(licenseChecking = false) }
        }
    }

    /**
     * On success the cloud sync flow is reset to Idle and the license is evaluated again, so the
     * screen shows the device's license after unregistering.
     */
    fun unregisterLicense() {
        if (_state.value.licenseUnregisterBusy) return
        viewModelScope.launch {
            _state.update { it.copy(licenseUnregisterBusy = true, licenseUnregisterMessage = null) }
            val result = core.licenseRepository.unregisterDevice()
            if (result.ok) {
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
        _state.update { it.copy(activeTab = tab) }
    }

    // ── Endpoint list helpers ─────────────────────────────────────────────────

    private fun mutateEndpoints(transform: (List<XtreamEndpointEntry>) -> List<XtreamEndpointEntry>) {
        // Every endpoint edit goes through here so the EPG editor's endpoint URL stays in step
        // with the first endpoint. The transform runs inside update and may run again, so it must
        // stay free of side effects.
        _state.update { current ->
            val previousFirstEpgUrl = current.endpoints.firstOrNull()?.epgUrl
            val updatedEndpoints = transform(current.endpoints)
            val updatedFirst = updatedEndpoints.firstOrNull()
            // The EPG settings follow the EPG URL of the first endpoint.
            val newEpgState = if (updatedFirst != null && updatedFirst.epgUrl != previousFirstEpgUrl) {
                current.epg.copy(endpointEpgUrl = updatedFirst.epgUrl)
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
    internal fun XtreamEndpointEntry.withSyncedEpgUrl(): XtreamEndpointEntry {
        // Non-Xtream endpoints and Xtream endpoints with a blank portal URL are returned
        // unchanged, as are Xtream endpoints with no playlists.
        if (PlaylistType.fromStorageId(type) != PlaylistType.XTREAM || portalUrl.isBlank()) return this
        // A stored epgPlaylistId that no longer names a playlist falls through to the first
        // enabled one, and the chosen id is written back so later calls reuse it.
        val sourcePlaylist = playlists.firstOrNull { it.id == epgPlaylistId }
            ?: playlists.firstOrNull { it.enabled }
            ?: playlists.firstOrNull()
            ?: return this
        return copy(
            epgPlaylistId = sourcePlaylist.id,
            epgUrl = EpgRepository.buildXtreamEpgUrl(
                portalUrl = portalUrl,
                username = sourcePlaylist.username,
                password = sourcePlaylist.password,
            ),
        )
    }

    // ── Add ───────────────────────────────────────────────────────────────────

    fun addEndpoint(type: PlaylistType = PlaylistType.XTREAM): String {
        // Three gates, in order: the playlist permission, the extra permission that STALKER
        // sources need, and the licensed source count. Any failure returns an empty id and adds
        // nothing.
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return ""
        if (
            type == PlaylistType.STALKER &&
            !LicensePermissions.requireOrEmit("STALKER_SUPPORT")
        ) return ""
        // A missing count is read as 0, so with no counted value any add is denied; with a count
        // of 3, a fourth endpoint is refused.
        val max = LicensePermissions.countedValue("PLAYLIST_SRC_COUNT_") ?: 0
        if (_state.value.endpoints.size >= max) {
            LicensePermissions.emitDenied()
            return ""
        }
        // The new id is returned so the caller can edit the endpoint it just added.
        val newId = UUID.randomUUID().toString()
        mutateEndpoints(AddEndpointTransform(type, newId))
        return newId
    }

    // ── Update source type ────────────────────────────────────────────────────

    fun updateEndpointType(endpointId: String, type: PlaylistType) {
        // Only switching to STALKER needs a permission; switching to any other type is always
        // allowed.
        if (type == PlaylistType.STALKER && !LicensePermissions.requireOrEmit("STALKER_SUPPORT")) return
        mutateEndpoints { list ->
            UpdateEndpointTypeLambda(endpointId, type)(list).map { ep ->
                if (ep.id != endpointId) ep
                else ep.copy(
                    playlists = if (type == PlaylistType.XTREAM && ep.playlists.isEmpty())
                        listOf(XtreamPlaylistEntry()) else ep.playlists,
                    m3uUrl = if (type != PlaylistType.M3U) "" else ep.m3uUrl,
                    macAddress = if (type != PlaylistType.STALKER) "" else ep.macAddress,
                ).let { updated ->
                    if (type == PlaylistType.XTREAM) updated.withSyncedEpgUrl() else updated
                }
            }
        }
    }

    // ── M3U fields ────────────────────────────────────────────────────────────

    fun updateEndpointM3uUrl(endpointId: String, url: String) {
        mutateEndpoints(UpdateEndpointM3uUrlTransform(endpointId, url))
    }

    // ── Stalker fields ────────────────────────────────────────────────────────

    fun updateEndpointMac(endpointId: String, mac: String) {
        mutateEndpoints(UpdateEndpointMacTransform(endpointId, mac))
    }

    /**
     * Uses the endpoint as it is in the in-memory state, so unsaved edits are tested; an unknown
     * endpoint id returns without any change.
     */
    fun testConnection(endpointId: String, accountId: String?) {
        val endpoint = _state.value.endpoints.firstOrNull { it.id == endpointId } ?: return
        val account = accountId?.let { id -> endpoint.playlists.firstOrNull { it.id == id } }
        // Results are stored per account id, or per endpoint id when no account is given, so each
        // card keeps its own last result.
        val key = accountId ?: endpointId
        viewModelScope.launch {
            // Mark this card as testing — leaves every other card's last result intact.
            _state.update {
                it.copy(connectionTests = it.connectionTests + (key to ConnectionTestState(testing = true)))
            }

            // An M3U endpoint whose URL turns out to be an Xtream Codes server is
            // converted to Xtream in place instead of being tested as M3U.
            if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.M3U && endpoint.m3uUrl.isNotBlank()) {
                // Any failure during detection counts as no Xtream credentials, and the endpoint
                // is then tested as a plain M3U source.
                val creds = runCatching { core.detectXtreamFromM3u(endpoint.m3uUrl) }.getOrNull()
                if (creds != null) {
                    convertEndpointToXtream(endpointId, creds)
                    val convertedLabel = endpoint.label.ifBlank { "this server" }
                    _state.update {
                        it.copy(
                            connectionTests = it.connectionTests - key,
                            message = "Detected Xtream Codes API — converted “$convertedLabel” to Xtream Codes.",
                        )
                    }
                    return@launch
                }
            }

            // A thrown error becomes a failed result with no HTTP code, so the card always leaves
            // the testing state.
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

    /**
     * The loading flag blocks a second fetch while one runs; the error from the previous fetch is
     * cleared when a new one starts.
     */
    fun refreshPlaylistInfo() {
        if (_state.value.playlistInfo.loading) return
        viewModelScope.launch {
            _state.update { it.copy(playlistInfo = it.playlistInfo.copy(loading = true, error = null)) }
            val outcome = runCatching { core.fetchPlaylistInfo() }
            _state.update {
                it.copy(
                    playlistInfo = if (outcome.isSuccess) {
                        PlaylistInfoState(
                            loading = false,
                            loaded = true,
                            rows = outcome.getOrThrow(),
                            error = null,
                        )
                    } else {
                        // On failure the rows from the last successful fetch stay shown next to
                        // the error text, which falls back to the exception's class name.
                        it.playlistInfo.copy(
                            loading = false,
                            loaded = true,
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
        // The endpoint is removed first, so the check below sees the list without it.
        mutateEndpoints(RemoveEndpointFilter(endpointId))
        // If the active playlist was inside the endpoint that just got removed,
        // fall back to the first account that is still left.
        _state.update { s ->
            val activeStillExists = s.endpoints.any { ep -> ep.playlists.any { it.id == s.lastPlaylistId } }
            // When lastPlaylistId was null, no endpoint holds it, so this also assigns a first
            // account.
            if (activeStillExists) s else s.copy(lastPlaylistId = firstAccountId(s.endpoints))
        }
    }

    fun updateEndpointLabel(endpointId: String, label: String) =
        mutateEndpoints(UpdateEndpointLabelTransform(endpointId, label))

    fun updateEndpointPortalUrl(endpointId: String, url: String) =
        mutateEndpoints(UpdateEndpointPortalUrlTransform(endpointId, this, url))

    /**
     * Only the playlist permission is checked here; unlike addEndpoint, no count limit applies to
     * accounts.
     */
    fun addAccount(endpointId: String) {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return
        mutateEndpoints(AddAccountTransform(endpointId))
    }

    fun removeAccount(endpointId: String, accountId: String) {
        // lastPlaylistId is reassigned only when it named the removed account.
        mutateEndpoints(RemoveAccountFilter(endpointId, accountId))
        _state.update { s ->
            if (s.lastPlaylistId != accountId) s else s.copy(lastPlaylistId = firstAccountId(s.endpoints))
        }
    }

    fun updateAccount(endpointId: String, accountId: String, transform: (XtreamPlaylistEntry) -> XtreamPlaylistEntry) =
        mutateEndpoints(UpdateAccountTransform(endpointId, this, accountId, transform))

    /**
     * Changes only the in-memory choice; it is written when the playlists are saved.
     */
    fun selectActivePlaylist(accountId: String) {
        _state.update { it.copy(lastPlaylistId = accountId) }
    }

    /**
     * Syncs the playlists picked by the normalizer for endpointId. Only a full success calls
     * onDone; a partial result shows its message and leaves the screen open.
     */
    fun savePlaylistsAndSync(onDone: () -> Unit, endpointId: String?) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            when (val finish = runPlaylistSaveAndSync(endpointId, null)) {
                is SaveSyncFinish.Ok -> {
                    _state.update {
                        it.copy(
                            message = finish.message,
                            busy = false,
                            epg = it.epg.copy(lastResults = finish.epg),
                        )
                    }
                    loadFromStore()
                    onDone()
                }
                is SaveSyncFinish.Partial -> {
                    _state.update {
                        it.copy(
                            message = finish.message,
                            busy = false,
                            epg = it.epg.copy(lastResults = finish.epg),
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
        // Reads the endpoint list once at the start; each conversion below updates the state, but
        // the loop keeps going over that first list.
        var upgraded = 0
        val endpoints = _state.value.endpoints
        for (endpoint in endpoints) {
            val playlistType = PlaylistType.fromStorageId(endpoint.type)
            if (playlistType != PlaylistType.M3U) continue
            val m3uUrl = endpoint.m3uUrl
            if (m3uUrl.isBlank()) continue
            // A failed or empty detection skips the endpoint without counting it.
            val creds = runCatching { core.detectXtreamFromM3u(m3uUrl) }.getOrNull()
                ?: continue
            convertEndpointToXtream(endpoint.id, creds)
            upgraded++
        }
        return upgraded
    }

    /**
     * Goes through mutateEndpoints, so a change to the first endpoint's EPG URL also reaches the
     * EPG editor.
     */
    private fun convertEndpointToXtream(endpointId: String, creds: XtreamM3uCredentials) {
        mutateEndpoints(ConvertEndpointToXtreamTransform(endpointId, this, creds))
    }

    /**
     * Looks only at the first endpoint: its first enabled account, else its first account. If the
     * first endpoint has no accounts, the result is null even when later endpoints have some.
     */
    private fun firstAccountId(endpoints: List<XtreamEndpointEntry>): String? =
        endpoints.firstOrNull()?.playlists?.firstOrNull { it.enabled }?.id
            ?: endpoints.firstOrNull()?.playlists?.firstOrNull()?.id

    /**
     * The state moves from CheckingLicense to the backup picker when the license already
     * qualifies. Otherwise it goes to EnsuringLicense; a failed ensure ends in Failed, a
     * qualifying type opens the picker, and anything else waits for a portal login and queues the
     * upgrade page URL for the browser.
     */
    fun startCloudSync() {
        if (!LicensePermissions.requireOrEmit("BACKUP")) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    cloudSyncState = CloudSyncState.CheckingLicense,
                    message = null,
                )
            }
            val typeCheck = core.checkLicense()
            if (isCloudEligibleLicense(typeCheck)) {
                refreshLicenseSnapshotFromCheck(typeCheck)
                beginCloudBackupPicker()
                return@launch
            }
            _state.update { it.copy(cloudSyncState = CloudSyncState.EnsuringLicense) }
            val ensure = core.ensureLicense()
            if (!ensure.ok) {
                val msg = ensure.message
                    ?: ensure.error
                    ?: "Could not contact licensing portal."
                _state.update { it.copy(cloudSyncState = CloudSyncState.Failed(msg)) }
                return@launch
            }
            refreshLicenseSnapshot()
            // A temporary license maps to null, so it always takes the upgrade branch; the type
            // comparison ignores case.
            val lt = if (ensure.temporary) null else ensure.licenseType?.lowercase()
            if (lt in setOf("paid", "premium", "free")) {
                beginCloudBackupPicker()
            } else {
                // The state enters AwaitingPortalLogin with attempt 0; pollCloudSync then counts
                // attempts from 1.
                val upgrade = core.licenseRepository.upgradePageUrl()
                _state.update {
                    it.copy(
                        cloudSyncState = CloudSyncState.AwaitingPortalLogin(0),
                        pendingBrowserUrl = upgrade,
                    )
                }
            }
        }
    }

    /**
     * The UI calls this after it has opened pendingBrowserUrl, so the same URL is not opened again
     * on the next state change.
     */
    fun browserUrlOpened() {
        _state.update { it.copy(pendingBrowserUrl = null) }
    }

    /**
     * Only queues the URL in the state; the screen opens it and then calls browserUrlOpened.
     */
    fun openUpgradePortal() {
        _state.update {
            it.copy(
                pendingBrowserUrl = core.licenseRepository.upgradePageUrl(),
            )
        }
    }

    fun openGoogleRegister() {
        _state.update {
            it.copy(
                pendingBrowserUrl = core.licenseRepository.googleRegisterPageUrl(),
            )
        }
    }

    /**
     * Exchanges the Google sign-in tokens for a portal registration, then re-evaluates
     * and refreshes the local license.
     */
    fun completeGoogleRegister(accessToken: String? = null, idToken: String? = null) {
        // The busy check comes first, so a call while registration is running is ignored and its
        // message is not overwritten.
        if (_state.value.googleRegisterBusy) return
        // At least one of the two tokens must be present; for example, a null access token with a
        // non-blank id token goes ahead.
        if (accessToken.isNullOrBlank() && idToken.isNullOrBlank()) {
            _state.update { it.copy(googleRegisterMessage = "Google sign-in returned no token") }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    googleRegisterBusy = true,
                    googleRegisterMessage = "Registering with portal…",
                )
            }
            // An exception becomes a failed result with error "network", so the failure path below
            // handles it the same way as a refusal from the portal.
            val result = runCatching {
                core.licenseRepository.registerWithGoogle(accessToken, idToken)
            }.getOrElse { t ->
                GoogleDeviceRegisterResult(
                    ok = false,
                    error = "network",
                    message = t.message ?: "Registration failed",
                )
            }
            if (!result.ok) {
                _state.update {
                    it.copy(
                        googleRegisterBusy = false,
                        googleRegisterMessage = result.message ?: result.error ?: "Google registration failed",
                    )
                }
                return@launch
            }
            runCatching { core.licenseRepository.evaluateOnStartup() }
            refreshLicenseSnapshot()
            val who = result.email?.let { " ($it)" } ?: ""
            // An account already owned takes precedence over a new one; any other success reports
            // a plain registration.
            val summary = when {
                result.alreadyOwned -> "Already registered$who. License refreshed."
                result.createdUser -> "Account created$who. Free license issued."
                else -> "Registered$who. Free license issued."
            }
            _state.update {
                it.copy(
                    googleRegisterBusy = false,
                    googleRegisterMessage = summary,
                )
            }
        }
    }

    fun clearGoogleRegisterMessage() {
        _state.update { it.copy(googleRegisterMessage = null) }
    }

    /** Repeatedly checks the license while the portal upgrade of this device is pending. */
    fun pollCloudSync(maxAttempts: Int = 20, intervalMs: Long = 3_000L) {
        viewModelScope.launch {
            // With the defaults, this makes up to 20 checks with 3 s between them, about a
            // minute in all.
            pollCloudSyncInternal(maxAttempts, intervalMs)
        }
    }

    /**
     * Each attempt shows its number in the state, then checks the license and stops at the first
     * qualifying result. The wait also follows the last failed check, so the timeout message
     * appears one interval after the final check.
     */
    private suspend fun pollCloudSyncInternal(maxAttempts: Int, intervalMs: Long) {
        for (attempt in 1..maxAttempts) {
            _state.update { it.copy(cloudSyncState = CloudSyncState.AwaitingPortalLogin(attempt)) }
            val result = core.checkLicense()
            if (isCloudEligibleLicense(result)) {
                refreshLicenseSnapshotFromCheck(result)
                beginCloudBackupPicker()
                return
            }
            delay(intervalMs)
        }
        _state.update {
            it.copy(
                cloudSyncState = CloudSyncState.Failed(
                    "Timed out waiting for the portal to upgrade this device. " +
                        "Make sure you signed in and claimed the device, then try again.",
                ),
            )
        }
    }

    /**
     * The result of ensureLicense is not checked; the snapshot is refreshed and the backup list is
     * loaded in either case.
     */
    private suspend fun beginCloudBackupPicker() {
        core.ensureLicense()
        refreshLicenseSnapshot()
        loadCloudBackupList()
    }

    fun retryCloudBackupList() {
        viewModelScope.launch { loadCloudBackupList() }
    }

    /**
     * Moves through LoadingBackups to either ChooseBackup with the list or ListBackupsFailed;
     * retryCloudBackupList runs it again from the failed state.
     */
    private suspend fun loadCloudBackupList() {
        _state.update {
            it.copy(
                cloudSyncState = CloudSyncState.LoadingBackups,
            )
        }
        when (val result = core.listCloudBackups()) {
            is CloudBackupListResult.Ok -> {
                _state.update {
                    it.copy(
                        cloudSyncState = CloudSyncState.ChooseBackup(result.backups),
                    )
                }
            }
            is CloudBackupListResult.Error -> {
                _state.update {
                    it.copy(
                        cloudSyncState = CloudSyncState.ListBackupsFailed(result.message),
                    )
                }
            }
        }
    }

    fun restoreCloudBackup(backupId: Long, onRestored: () -> Unit) {
        viewModelScope.launch { restoreCloudBackupNow(backupId, onRestored) }
    }

    /**
     * On success the state is reloaded from the store before onRestored runs, so the caller sees
     * the restored settings.
     */
    private suspend fun restoreCloudBackupNow(backupId: Long, onRestored: () -> Unit) {
        _state.update { it.copy(cloudSyncState = CloudSyncState.Restoring) }
        when (val outcome = core.syncFromCloud(backupId)) {
            is SyncFromCloudOutcome.Restored -> {
                // For example, 2048 bytes with no update time gives "Cloud backup restored (2048
                // bytes). Settings and catalogues have been reloaded."
                _state.update {
                    it.copy(
                        cloudSyncState = CloudSyncState.Done(
                            "Cloud backup restored (${outcome.sizeBytes} bytes" +
                                (outcome.updatedAt?.let { at -> ", updated $at" } ?: "") +
                                "). Settings and catalogues have been reloaded."
                        ),
                    )
                }
                loadFromStore()
                onRestored()
            }
            is SyncFromCloudOutcome.Error -> _state.update {
                it.copy(cloudSyncState = CloudSyncState.Failed("License is active, but backup download failed: ${outcome.message}"))
            }
            else -> Unit
        }
    }

    /**
     * Only a successful, valid, non-temporary check with type premium, free or paid counts, in any
     * letter case; for example, "Premium" passes and a null type fails.
     */
    internal fun isCloudEligibleLicense(check: LicenseCheckResult): Boolean {
        if (!check.ok || !check.valid || check.temporary) return false
        val type = check.licenseType?.lowercase() ?: return false
        return type == "premium" || type == "free" || type == "paid"
    }

    /**
     * Null type or days-left values keep the earlier ones, while the temporary flag always takes
     * the check's value.
     */
    internal fun refreshLicenseSnapshotFromCheck(check: LicenseCheckResult) {
        _state.update {
            it.copy(
                licenseType = check.licenseType ?: it.licenseType,
                temporary = check.temporary,
                temporaryDaysRemaining = check.temporaryDaysRemaining ?: it.temporaryDaysRemaining,
            )
        }
    }

    fun resetCloudSync() {
        _state.update { it.copy(cloudSyncState = CloudSyncState.Idle) }
    }

    /**
     * Clears the status line on every keystroke, so an old saved or cleared message does not stay
     * next to a new draft.
     */
    fun updateCloudBackupPasswordDraft(value: String) {
        _state.update {
            val pw = it.cloudBackupPassword
            it.copy(
                cloudBackupPassword = pw.copy(
                    draft = value,
                    status = null,
                )
            )
        }
    }

        fun saveCloudBackupPassword() {
        // The draft is read from the state at call time; a blank draft, spaces only included,
        // saves nothing and shows a prompt.
        val pw = _state.value.cloudBackupPassword
        val draft = pw.draft
        if (draft.isBlank()) {
            _state.update {
                it.copy(
                    cloudBackupPassword = it.cloudBackupPassword.copy(
                        status = "Enter a password first.",
                    )
                )
            }
            return
        }
        core.saveCloudBackupPassword(draft)
        // The whole password state is replaced, so every field other than configured and status,
        // the draft included, goes back to its default after saving.
        _state.update {
            it.copy(
                cloudBackupPassword = CloudBackupPasswordState(
                    configured = true,
                    status = "Password saved on this device.",
                )
            )
        }
    }

    /**
     * Also replaces the whole password state, which resets the draft to its default.
     */
    fun clearCloudBackupPassword() {
        core.clearCloudBackupPassword()
        _state.update {
            it.copy(
                cloudBackupPassword = CloudBackupPasswordState(
                    configured = false,
                    status = "Password cleared.",
                )
            )
        }
    }

    /**
     * Needs the backup permission; the state goes through the same Restoring value as a restore
     * while the upload runs.
     */
    fun uploadToCloud() {
        if (!LicensePermissions.requireOrEmit("BACKUP")) return
        viewModelScope.launch {
            _state.update { it.copy(cloudSyncState = CloudSyncState.Restoring) }
            when (val outcome = core.uploadToCloud()) {
                is UploadToCloudOutcome.Uploaded ->
                    _state.update {
                        // Size is rounded up to whole kilobytes with a floor of 1; for example, 0
                        // bytes shows 1 KB, 1024 bytes 1 KB, and 1500 bytes (1500+1023)/1024 = 2
                        // KB.
                        it.copy(
                            cloudSyncState = CloudSyncState.Done(
                                "Configuration uploaded to the cloud — " +
                                    "${maxOf(1L, (outcome.sizeBytes + 1023) / 1024)} KB." +
                                    (outcome.updatedAt?.let { at -> " (server time $at)" } ?: "")
                            ),
                        )
                    }
                is UploadToCloudOutcome.Error -> _state.update {
                    it.copy(cloudSyncState = CloudSyncState.Failed("Upload failed: ${outcome.message}"))
                }
                else -> Unit
            }
        }
    }

    /**
     * The endpoint EPG setters change only the editor state; saveEpgSettings writes them.
     */
    fun updateEndpointEpgEnabled(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(endpointEpgEnabled = enabled)) }
    }

    fun updateEndpointEpgUrl(url: String) {
        _state.update { it.copy(epg = it.epg.copy(endpointEpgUrl = url)) }
    }

    fun updateEndpointEpgPriority(priority: Int) {
        _state.update { it.copy(epg = it.epg.copy(endpointEpgPriority = priority)) }
    }

    fun updateAutoUpdateEnabled(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(autoUpdateEnabled = enabled)) }
    }

    fun updateAutoUpdateTime(time: String) {
        _state.update { it.copy(epg = it.epg.copy(autoUpdateTimeLocal = time)) }
    }

    /**
     * Values below 1 become 1, so an interval of 0 or a negative one cannot be set.
     */
    fun updateAutoUpdateIntervalHours(hours: Int) {
        _state.update { it.copy(epg = it.epg.copy(autoUpdateIntervalHours = hours.coerceAtLeast(1))) }
    }

    fun updateEpgDownloadOnLaunch(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(downloadOnLaunch = enabled)) }
    }

    fun updateOmniFallbackEnabled(enabled: Boolean) {
        _state.update { it.copy(epg = it.epg.copy(omniFallbackEnabled = enabled)) }
    }

    /**
     * Runs the patch in its own coroutine and reports through the shared message line instead of
     * the EPG editor's state.
     */
    fun resetOmniEpgThrottle() {
        viewModelScope.launch {
            // Clearing the last-fetch times is the whole reset; any failure goes to the status line
            // instead of propagating.
            runCatching { core.settingsRepository.patch(resetOmniEpgThrottleUpdate) }
                .onSuccess { _state.update { it.copy(message = "RalreLor EPG timer cleared.") } }
                .onFailure { e ->
                    _state.update {
                        it.copy(message = "Could not clear the timer: ${e.message ?: "unknown error"}")
                    }
                }
        }
    }

    // ── EPG editor ────────────────────────────────────────────────

    fun updateRetentionPast(d: Int) = _state.update {
        // Retention days cannot go below 0; the download timeout below has a floor of 10 seconds.
        it.copy(epg = it.epg.copy(retentionDaysPast = d.coerceAtLeast(0)))
    }

    fun updateRetentionFuture(d: Int) = _state.update {
        it.copy(epg = it.epg.copy(retentionDaysFuture = d.coerceAtLeast(0)))
    }

    fun updateDownloadTimeoutSeconds(s: Int) = _state.update {
        it.copy(epg = it.epg.copy(downloadTimeoutSeconds = s.coerceAtLeast(10)))
    }

    /**
     * Counts only the custom sources in the editor state, including unsaved ones.
     */
    fun addCustomEpgSource() {
        // The licence caps how many custom sources may exist.
        val max = LicensePermissions.countedValue("EPG_SRC_COUNT_") ?: 0
        if (_state.value.epg.customSources.size >= max) {
            LicensePermissions.emitDenied()
            return
        }
        // New sources start enabled with priority 0, a blank URL and a time-based id; they stay in
        // memory until saveEpgSettings.
        val fresh = EpgCustomSourceEntry(
            id = "src_${System.currentTimeMillis()}",
            label = "New source",
            url = "",
            enabled = true,
            priority = 0,
        )
        _state.update {
            it.copy(epg = it.epg.copy(customSources = it.epg.customSources + fresh))
        }
    }

    fun removeCustomEpgSource(id: String) {
        _state.update {
            it.copy(
                epg = it.epg.copy(
                    customSources = it.epg.customSources.filterNot { src -> src.id == id },
                ),
            )
        }
    }

    fun updateCustomEpgSource(id: String, transform: (EpgCustomSourceEntry) -> EpgCustomSourceEntry) {
        _state.update {
            it.copy(
                epg = it.epg.copy(
                    customSources = it.epg.customSources.map { src ->
                        if (src.id == id) transform(src) else src
                    },
                ),
            )
        }
    }

    /**
     * The editor is read after the busy flag is set, so edits made up to that point are saved; the
     * refresh runs as a separate coroutine once the save is done.
     */
    fun saveEpgSettings(refresh: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(message = null, busy = true) }
            // Takes one snapshot of the editor, which saveEpgSettingsInternalUpdate turns into the
            // repository patch.
            val editor = _state.value.epg
            core.settingsRepository.patch(saveEpgSettingsInternalUpdate(editor))
            _state.update { it.copy(busy = false, message = "EPG settings saved.") }

            if (refresh) refreshEpg()
        }
    }

    /**
     * Runs core.refreshEpg and turns its per-feed results into one status line; the results are
     * also kept in the EPG state for display.
     */
    fun refreshEpg() {
        viewModelScope.launch {
            _state.update {
                it.copy(message = null, epg = it.epg.copy(refreshing = true))
            }
            runCatching { core.refreshEpg() }
                .onSuccess { results ->
                    val ok = results.count { it.ok }
                    val total = results.size
                    val insertedTotal = results.sumOf { it.programmesInserted }
                    // An empty result while a sync is running means the request joined that pass.
                    val message = when {
                        total == 0 && core.epgRepository.syncing.value ->
                            "EPG refresh already running — another pass was queued."
                        total == 0 ->
                            "No EPG sources configured."
                        // For example, 3 results with 2 ok, 1 unchanged and 120 inserted
                        // programmes give "EPG refreshed: 2/3 feed(s), 120 programme(s), 1
                        // unchanged."
                        results.count { it.unchanged } > 0 ->
                            "EPG refreshed: $ok/$total feed(s), $insertedTotal programme(s), ${results.count { it.unchanged }} unchanged."
                        else ->
                            "EPG refreshed: $ok/$total feed(s), $insertedTotal programme(s)."
                    }
                    _state.update {
                        it.copy(
                            message = message,
                            epg = it.epg.copy(
                                refreshing = false,
                                lastResults = results,
                            ),
                        )
                    }
                    // Reloads on success only, so stored values written by the refresh reach the
                    // state; on failure the state keeps what it had.
                    loadFromStore()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            message = "EPG refresh failed — ${e.message ?: e.javaClass.simpleName}",
                            epg = it.epg.copy(refreshing = false),
                        )
                    }
                }
        }
    }

    /**
     * The update* handlers change only the in-memory state; saveSubtitleSettings writes subtitle
     * fields through core.settingsRepository.
     */
    // -------------------------------------------------------------------------
    // Subtitle handlers
    // -------------------------------------------------------------------------

    fun updateSubtitleLanguage(value: String) {
        // These three setters only change the subtitle editor state until saveSubtitleSettings
        // writes it.
        _state.update { it.copy(subtitles = it.subtitles.copy(defaultLanguage = value)) }
    }

    fun updateOpensubtitlesUsername(value: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(opensubtitlesUsername = value)) }
    }

    fun updateOpensubtitlesPassword(value: String) {
        _state.update { it.copy(subtitles = it.subtitles.copy(opensubtitlesPassword = value)) }
    }

    /**
     * The editor is read after saving is set, and the store reload after the patch brings back the
     * values as stored.
     */
    fun saveSubtitleSettings() {
        viewModelScope.launch {
            _state.update { it.copy(subtitles = it.subtitles.copy(saving = true, status = null)) }
            val ui = _state.value.subtitles
            core.settingsRepository.patch(saveSubtitleSettingsUpdate(ui))
            _state.update { it.copy(subtitles = it.subtitles.copy(saving = false, status = "Saved.")) }
            loadFromStore()
        }
    }

    // -------------------------------------------------------------------------
    // Player tab handlers
    // -------------------------------------------------------------------------

    fun updatePlayerInfoDisplaySeconds(value: Int) {
        // Info display time is kept between 0 and 300 seconds and the player timeout between 5 and
        // 600; for example, 1000 becomes 300 and 2 becomes 5.
        val clamped = value.coerceIn(0, 300)
        _state.update { it.copy(player = it.player.copy(infoDisplaySeconds = clamped)) }
    }

    fun updatePlayerTimeoutSeconds(value: Int) {
        val clamped = value.coerceIn(5, 600)
        _state.update { it.copy(player = it.player.copy(playerTimeoutSeconds = clamped)) }
    }

    fun updateLiveBufferTier(value: String) {
        // Any value outside the three known tiers, including a different letter case such as
        // "Large", is stored as "small".
        val tier = if (value in listOf("small", "medium", "large")) value else "small"
        _state.update { it.copy(player = it.player.copy(livePlaybackBufferTier = tier)) }
    }

    fun updateVodBufferTier(value: String) {
        val tier = if (value in listOf("small", "medium", "large")) value else "small"
        _state.update { it.copy(player = it.player.copy(vodPlaybackBufferTier = tier)) }
    }

    fun updateLiveTimeshiftEnabled(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(liveTimeshiftEnabled = value)) }
    }

    fun updateLiveDiskBufferMb(value: Int) {
        // Zero or below turns the disk buffer off; other values are clamped, so 8 becomes 16 and
        // 4000 becomes 2048. The license cap is applied only when saving.
        val clamped = when {
            value <= 0 -> 0
            else -> value.coerceIn(16, 2048)
        }
        _state.update { it.copy(player = it.player.copy(liveDiskBufferMb = clamped)) }
    }

    fun updateXtreamUserAgent(value: String) {
        _state.update { it.copy(player = it.player.copy(xtreamUserAgent = value)) }
    }

    // Failover knobs. Numeric values are clamped to fixed ranges. All of them
    // are license-gated: state only changes when the capability check passes.
    fun updateFailoverEnabled(value: Boolean) {
        // A denied check returns before the state changes, so the switch in the UI keeps its old
        // value.
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        _state.update { it.copy(player = it.player.copy(failoverEnabled = value)) }
    }

    fun updateFailoverBufferThreshold(value: Int) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        // Threshold 1 to 20, window 15 to 600 seconds, load timeout 2 to 60 seconds; for example,
        // a threshold of 0 becomes 1.
        val clamped = value.coerceIn(1, 20)
        _state.update { it.copy(player = it.player.copy(failoverBufferThreshold = clamped)) }
    }

    fun updateFailoverBufferWindowSeconds(value: Int) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        val clamped = value.coerceIn(15, 600)
        _state.update { it.copy(player = it.player.copy(failoverBufferWindowSeconds = clamped)) }
    }

    fun updateFailoverLoadTimeoutSeconds(value: Int) {
        if (!LicensePermissions.requireOrEmit("AUTO_SWITCH_SOURCE")) return
        val clamped = value.coerceIn(2, 60)
        _state.update { it.copy(player = it.player.copy(failoverLoadTimeoutSeconds = clamped)) }
    }

    // Toggle the connection-cap warning overlay. No license gate.
    fun updateMaxConnectionsWarningEnabled(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(maxConnectionsWarningEnabled = value)) }
    }

    // Flip developer mode. No license gate.
    fun updateDeveloperMode(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(developerMode = value)) }
    }

    // Flip the software-decoder flag. No license gate.
    fun updatePreferSoftwareDecoder(value: Boolean) {
        _state.update { it.copy(player = it.player.copy(preferSoftwareDecoder = value)) }
    }

    // Flip the Live TV playback engine. Selecting anything other than LIBVLC
    // is license-gated under CHANGE_PLAYER_ENGINE; switching back to LIBVLC
    // is always allowed.
    fun updateLiveTvEngine(value: LiveTvEngine) {
        // The gate runs only when the new engine is not LIBVLC.
        if (value != LiveTvEngine.LIBVLC &&
            !LicensePermissions.requireOrEmit("CHANGE_PLAYER_ENGINE")
        ) return
        _state.update { it.copy(player = it.player.copy(liveTvEngine = value)) }
    }

    /**
     * The UI state changes first and the stored value is patched in a separate coroutine, so the
     * screen updates without waiting for the write.
     */
    fun updateTvTextSizeTier(value: TvTextSizeTier) {
        _state.update { it.copy(display = it.display.copy(textSizeTier = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch(TextSizeTierLambda(value))
        }
    }

    fun updateTvShowClock(value: Boolean) {
        _state.update { it.copy(display = it.display.copy(showClock = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch(ShowClockLambda(value))
        }
    }

    fun updateTvReturnToCurrentLiveGroupAfterExtendedPlayback(value: Boolean) {
        _state.update {
            it.copy(display = it.display.copy(returnToCurrentLiveGroupAfterExtendedPlayback = value))
        }
        viewModelScope.launch {
            core.settingsRepository.patch(ReturnToCurrentLiveGroupLambda(value))
        }
    }

    // Enabling any cloud upload option requires the cloud upload licence permission.
    fun updateCloudSaveEnabled(value: Boolean) {
        // Only turning the option on needs the permission; turning it off always goes through.
        if (value && !LicensePermissions.requireOrEmit("RECORDING_UPLOAD_CLOUD")) {
            return
        }
        _state.update { it.copy(recordings = it.recordings.copy(cloudSaveEnabled = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch(UpdateCloudSaveEnabledTransform(value))
        }
    }

    fun updateCloudAutoUploadRecordings(value: Boolean) {
        if (value && !LicensePermissions.requireOrEmit("RECORDING_UPLOAD_CLOUD")) {
            return
        }
        _state.update { it.copy(recordings = it.recordings.copy(autoUploadRecordings = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch(UpdateCloudAutoUploadRecordingsTransform(value))
        }
    }

    fun updateCloudAutoUploadVod(value: Boolean) {
        if (value && !LicensePermissions.requireOrEmit("RECORDING_UPLOAD_CLOUD")) {
            return
        }
        _state.update { it.copy(recordings = it.recordings.copy(autoUploadVod = value)) }
        viewModelScope.launch {
            core.settingsRepository.patch(UpdateCloudAutoUploadVodTransform(value))
        }
    }

    fun updateCloudMaxTotalSizeMb(value: Int) {
        // Limit to between 100 MB and 1 TB.
        val clamped = value.coerceIn(100, 1048576)
        // Patched with the clamped value, so the store never holds a value out of range; for
        // example, 50 is stored as 100.
        _state.update { it.copy(recordings = it.recordings.copy(maxTotalSizeMb = clamped)) }
        viewModelScope.launch {
            core.settingsRepository.patch(UpdateCloudMaxTotalSizeMbTransform(clamped))
        }
    }

    fun updateCloudWifiOnly(value: Boolean) {
        _state.update { it.copy(recordings = it.recordings.copy(wifiOnly = value)) }
        viewModelScope.launch { core.settingsRepository.patch(UpdateCloudWifiOnlyTransform(value)) }
    }

    fun updateVodRetryOnError(value: Boolean) {
        _state.update { it.copy(recordings = it.recordings.copy(retryDownloadOnError = value)) }
        viewModelScope.launch { core.settingsRepository.patch(RetryOnErrorLambda(value)) }
    }

    /**
     * Fills in the current version and device architecture without any network call;
     * checkAndUpdate fills the latest version.
     */
    fun primeUpdateInfo() {
        _state.update {
            it.copy(
                update = it.update.copy(
                    currentVersion = AppUpdater.currentVersion(),
                    architecture = AppUpdater.deviceArchitecture(),
                ),
            )
        }
    }

    /**
     * Ignored while a check or download is running. The flow runs check, compare, download and
     * then install, and sets a message at each step.
     */
    fun checkAndUpdate(appContext: Context) {
        val gate = _state.value.update
        if (gate.checking || gate.downloading) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    update = it.update.copy(
                        checking = true,
                        upToDate = false,
                        message = "Checking for updates…",
                    ),
                )
            }
            // A null result means the check failed; the state then leaves checking and shows a
            // connection message.
            val latest = AppUpdater.fetchLatestVersion()
            val current = AppUpdater.currentVersion()
            if (latest == null) {
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            checking = false,
                            message = "Couldn't check for updates. Check your connection and try again.",
                        ),
                    )
                }
                return@launch
            }
            _state.update {
                it.copy(
                    update = it.update.copy(
                        latestVersion = latest,
                    ),
                )
            }
            // The versions are compared as plain strings, so any difference, not only a newer
            // version, leads to a download.
            if (latest == current) {
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            checking = false,
                            upToDate = true,
                            message = "You're on the latest version ($current).",
                        ),
                    )
                }
                return@launch
            }
            _state.update {
                it.copy(
                    update = it.update.copy(
                        checking = false,
                        downloading = true,
                        progress = 0f,
                        message = "Downloading update $latest…",
                    ),
                )
            }
            // Download progress goes to CheckAndUpdateFileProgress; an exception or a null file
            // ends up in the failure branch below.
            val download = runCatching {
                AppUpdater.downloadApk(
                    context = appContext,
                    onProgress = { downloaded, total ->
                        CheckAndUpdateFileProgress(this@SettingsViewModel).invoke(downloaded, total)
                    },
                )
            }
            val apkFile = download.getOrNull()
            if (apkFile == null) {
                val error = download.exceptionOrNull()
                val message = error?.message ?: "unknown error"
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            downloading = false,
                            message = "Download failed: $message. Please try again.",
                        ),
                    )
                }
                return@launch
            }
            _state.update {
                it.copy(
                    update = it.update.copy(downloading = false, progress = 1f),
                )
            }
            // When installs from this app are not allowed, the APK path is kept and the permission
            // screen is opened; resumePendingInstall finishes the install once the user returns.
            if (AppUpdater.canInstall(appContext)) {
                _state.update {
                    it.copy(
                        update = it.update.copy(message = "Opening installer…"),
                    )
                }
                val installed = AppUpdater.installApk(appContext, apkFile)
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            message = if (installed) {
                                "Opening installer…"
                            } else {
                                "Couldn't open the installer. Please try again."
                            },
                        ),
                    )
                }
            } else {
                pendingInstallApkPath = apkFile.absolutePath
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            message = "Allow installs from this app, then return here — the install will start automatically.",
                        ),
                    )
                }
                AppUpdater.requestInstallPermission(appContext)
            }
        }
    }

    /**
     * Does nothing without a pending path or while installs are still not allowed; a missing file
     * clears the path and returns without a message.
     */
    fun resumePendingInstall(appContext: Context) {
        val path = pendingInstallApkPath ?: return
        if (!AppUpdater.canInstall(appContext)) return
        val apkFile = File(path)
        if (!apkFile.exists()) {
            pendingInstallApkPath = null
            return
        }
        // The path is cleared before the install is tried, so a failed install is not retried on
        // the next resume.
        pendingInstallApkPath = null
        _state.update {
            it.copy(
                update = it.update.copy(message = "Opening installer…"),
            )
        }
        if (!AppUpdater.installApk(appContext, apkFile)) {
            _state.update {
                it.copy(
                    update = it.update.copy(
                        message = "Couldn't open the installer. Please try again.",
                    ),
                )
            }
        }
    }

    /**
     * Reads the player editor after saving is set, clamps the disk buffer to the license cap and
     * then patches the store.
     */
    fun savePlayerSettings() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    player = it.player.copy(
                        saving = true,
                        status = null,
                    ),
                )
            }
            val p = _state.value.player
            // Clamp the live disk buffer to the licensed timeshift limit.
            val cap = LicensePermissions.countedValue("MAX_TIMESHIFT_BUF_") ?: 0
            // A disk buffer of 0 or less passes unchanged. With a cap of 0 or less it becomes 0;
            // above the cap it becomes the cap. For example, 512 MB with a cap of 256 saves 256,
            // and both cases emit a denial.
            val effectiveDiskMb = when {
                p.liveDiskBufferMb <= 0 -> p.liveDiskBufferMb
                cap <= 0 ->
                    0.also { LicensePermissions.emitDenied() }
                p.liveDiskBufferMb > cap ->
                    cap.also { LicensePermissions.emitDenied() }
                else -> p.liveDiskBufferMb
            }
            if (effectiveDiskMb != p.liveDiskBufferMb) {
                _state.update {
                    it.copy(
                        player = it.player.copy(liveDiskBufferMb = effectiveDiskMb),
                    )
                }
            }
            // Patched with the editor snapshot p plus the clamped disk value, which can differ
            // from p.liveDiskBufferMb.
            core.settingsRepository.patch(
                savePlayerSettingsUpdate(p, effectiveDiskMb),
            )
            _state.update { it.copy(player = it.player.copy(saving = false, status = "Saved.")) }
            loadFromStore()
        }
    }

    /**
     * Group layout edits are written to the store straight away through mutateLayout, unlike the
     * in-memory endpoint edits.
     */
    fun unhideGroup(playlistId: String, libraryId: String, categoryId: Long) =
        mutateLayout(playlistId, libraryId, UnhideGroupTransform(categoryId))

    fun clearGroupOrder(playlistId: String, libraryId: String) =
        mutateLayout(playlistId, libraryId, ClearGroupOrder)

    /**
     * Resets through a key-based patch, sets the groups status line and reloads.
     */
    fun resetGroupLayout(playlistId: String, libraryId: String) {
        viewModelScope.launch {
            resetGroupLayoutAction(playlistId, libraryId)
        }
    }

    /**
     * Loads settings from the store rather than reading the state, so the block reflects the
     * stored layouts.
     */
    fun selectGroupAccount(playlistId: String) {
        viewModelScope.launch {
            val s = core.settingsRepository.load()
            _state.update { st ->
                st.copy(
                    groups = st.groups.copy(
                        selectedPlaylistId = playlistId,
                        activeBlock = buildGroupBlock(s, playlistId),
                    ),
                )
            }
        }
    }

    fun unhideChannel(playlistId: String, libraryId: String, categoryId: Long, streamId: Long) =
        mutateLayout(playlistId, libraryId, UnhideChannelTransform(categoryId, streamId))

    /**
     * Blank names, after trimming, are ignored by renameUserPlaylistAction.
     */
    fun renameUserPlaylist(id: String, name: String) {
        viewModelScope.launch {
            renameUserPlaylistAction(name, id)
        }
    }

    fun deleteUserPlaylist(id: String) {
        viewModelScope.launch {
            core.settingsRepository.patch(DeleteUserPlaylistTransform(id))
            loadFromStore()
        }
    }

    /**
     * Each change is patched and then reloaded, so the sorted list in the state follows the stored
     * sort order.
     */
    fun moveUserPlaylist(id: String, delta: Int) {
        viewModelScope.launch {
            core.settingsRepository.patch(UserPlaylistMove(id, delta))
            loadFromStore()
        }
    }

    fun setUserPlaylistEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            core.settingsRepository.patch(SetUserPlaylistEnabledTransform(id, enabled))
            loadFromStore()
        }
    }

    /**
     * Launches the read-modify-write in a coroutine; the caller gets no result.
     */
    private fun mutateLayout(
        playlistId: String,
        libraryId: String,
        transform: (com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot) -> com.ralrelor.tv.core.settings.LiveGroupLayoutSnapshot,
    ) {
        viewModelScope.launch {
            mutateLayoutAction(playlistId, libraryId, transform)
        }
    }

    private suspend fun mutateLayoutAction(
        playlistId: String,
        libraryId: String,
        transform: (LiveGroupLayoutSnapshot) -> LiveGroupLayoutSnapshot,
    ) {
        // Layouts are matched by the combined key, so a playlist id alone is not enough to find
        // one.
        val key = liveGroupLayoutKey(playlistId, libraryId)
        core.settingsRepository.patch { current: AppSettings ->
            val existing = current.liveGroupLayouts.firstOrNull {
                liveGroupLayoutKey(it.playlistId, it.libraryId) == key
            } ?: LiveGroupLayoutSnapshot(playlistId = playlistId, libraryId = libraryId)

            val updated = transform(existing)
            val remaining = current.liveGroupLayouts.filter {
                liveGroupLayoutKey(it.playlistId, it.libraryId) != key
            }

            // A layout with nothing hidden or reordered is dropped instead of stored.
            val isDefault = updated.hiddenCategories.isEmpty() &&
                updated.hiddenChannels.isEmpty() &&
                updated.categoryOrder.isEmpty()

            // For example, unhiding the last hidden channel of a layout with no other changes
            // removes the layout entry; other layouts are kept, and the changed one goes to the
            // end of the list.
            current.copy(liveGroupLayouts = if (isDefault) remaining else remaining + updated)
        }
        loadFromStore()
    }

    /**
     * The trimmed name is what gets stored; for example, "  News " is saved as "News".
     */
    private suspend fun renameUserPlaylistAction(name: String, id: String) {
        val cleaned = name.trim()
        if (cleaned.isBlank()) return
        core.settingsRepository.patch(renameUserPlaylistUpdate(id, cleaned))
        loadFromStore()
    }

    /**
     * Builds the same key as mutateLayoutAction so the patch targets the same layout entry.
     */
    private suspend fun resetGroupLayoutAction(
        playlistId: String,
        libraryId: String,
    ) {
        val key = liveGroupLayoutKey(playlistId, libraryId)
        core.settingsRepository.patch(resetGroupLayoutUpdate(key))
        _state.update { st ->
            st.copy(groups = st.groups.copy(status = "Layout reset."))
        }
        loadFromStore()
    }

    /**
     * Returns the label of a configured endpoint that matches the request, or null; the match is
     * made against the in-memory endpoints.
     */
    fun duplicatePlaylistLabel(request: SetupPlaylistAddRequest): String? =
        SetupDeepLinkSourceMatcher.findMatchingEndpoint(
            _state.value.endpoints, request
        )?.label

    fun duplicateEpgLabel(request: SetupEpgAddRequest): String? =
        SetupDeepLinkSourceMatcher.findMatchingCustomEpg(
            _state.value.epg.customSources,
            request.url,
        )?.label

    /**
     * Adds or updates a playlist from a setup link, then saves and syncs. onDone gets a message
     * for duplicates, null when the add is refused, or the sync summary.
     */
    fun confirmSetupPlaylistDeepLink(
        request: SetupPlaylistAddRequest,
        allowUpdateExisting: Boolean,
        onDone: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            // Reloads from the store first, so matching and count checks use the stored endpoints
            // rather than unsaved edits.
            ensureLoadedInternal()

            val existing = SetupDeepLinkSourceMatcher.findMatchingEndpoint(
                state.value.endpoints,
                request,
            )
            // A match is refused unless updating is allowed; an allowed update skips the license
            // checks, since no source is added.
            if (existing != null && !allowUpdateExisting) {
                onDone("An identical playlist is already configured.")
                return@launch
            }

            // Only a new source goes through the license checks; a denial returns null, and the
            // message comes from the permission emitter.
            if (existing == null && !canAddPlaylistSource(request.playlistType)) {
                onDone(null)
                return@launch
            }

            _state.update {
                it.copy(
                    busy = true,
                    message = null,
                )
            }

            // An empty id means the add failed; busy is cleared and null is reported.
            val endpointId = existing?.id ?: addEndpointInternal(request.playlistType)
            if (endpointId.isBlank()) {
                _state.update { it.copy(busy = false) }
                onDone(null)
                return@launch
            }

            // Each step inside updates the state at once, so the account lookup below sees the
            // endpoint as applied.
            applyPlaylistDeepLink(endpointId, request)

            // The first account of the endpoint becomes the active playlist, so the sync below
            // targets only this account.
            val selectedAccount = _state.value.endpoints
                .firstOrNull { it.id == endpointId }
                ?.playlists
                ?.firstOrNull()
                ?.id
            if (selectedAccount != null) {
                _state.update { it.copy(lastPlaylistId = selectedAccount) }
            }

            // Runs in the same coroutine, so the sync starts after all the edits above.
            savePlaylistsAndSyncInternal(onDone)
        }
    }

    /**
     * Adds or updates a custom EPG source from a setup link, then saves and refreshes the guide;
     * duplicates and denials are reported like in the playlist flow.
     */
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
                    busy = true,
                    message = null,
                )
            }

            // An existing source is updated in place through ConfirmSetupEpgSourceMapper; a new
            // one is appended enabled, with the request's label, URL and priority.
            if (existing != null) {
                updateCustomEpgSource(existing.id, ConfirmSetupEpgSourceMapper(request))
            } else {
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

            // Saves with refresh on; the callback receives the final text.
            saveEpgSettingsInternal(refresh = true, ConfirmSetupEpgDoneCallback(this@SettingsViewModel, onDone))
        }
    }

    // Reloads from the store on every call; the license snapshot is refreshed only on the first one.
    private suspend fun ensureLoadedInternal() {
        // The store is read on every call; the shared flag only stops the license snapshot from
        // being taken twice.
        loadFromStore()
        if (initialLoadStarted) return
        initialLoadStarted = true
        refreshLicenseSnapshot()
    }

    /**
     * Same three gates as addEndpoint, in the same order, returning false instead of an empty id.
     */
    private fun canAddPlaylistSource(type: PlaylistType): Boolean {
        if (!LicensePermissions.requireOrEmit("PLAYLIST")) return false
        if (type == PlaylistType.STALKER &&
            !LicensePermissions.requireOrEmit("STALKER_SUPPORT")
        ) {
            return false
        }
        if (_state.value.endpoints.size >=
            (LicensePermissions.countedValue("PLAYLIST_SRC_COUNT_") ?: 0)
        ) {
            LicensePermissions.emitDenied()
            return false
        }
        return true
    }

    /**
     * Custom EPG sources have only a count gate, read the same way as in addCustomEpgSource.
     */
    private fun canAddEpgSource(): Boolean {
        if (_state.value.epg.customSources.size >=
            (LicensePermissions.countedValue("EPG_SRC_COUNT_") ?: 0)
        ) {
            LicensePermissions.emitDenied()
            return false
        }
        return true
    }

    /**
     * Skips the license checks, which the caller has already run through canAddPlaylistSource.
     */
    private fun addEndpointInternal(type: PlaylistType): String {
        val id = UUID.randomUUID().toString()
        mutateEndpoints(AddEndpointInternalTransform(type, id))
        return id
    }

    /**
     * The order matters: the type is set before the URL and credentials, because changing the type
     * clears the M3U URL or MAC of other types and adds an Xtream account when there is none.
     */
    private fun applyPlaylistDeepLink(endpointId: String, request: SetupPlaylistAddRequest) {
        updateEndpointLabel(endpointId, request.label)
        when (request) {
            is SetupPlaylistAddRequest.Xtream -> {
                updateEndpointType(endpointId, PlaylistType.XTREAM)
                updateEndpointPortalUrl(endpointId, request.portalUrl)
                // Picks the account whose username matches the request, ignoring case and outer
                // spaces, else the first account; with no account at all the rest of the method,
                // the EPG step included, is skipped.
                val accountId = _state.value.endpoints
                    .firstOrNull { it.id == endpointId }
                    ?.playlists
                    ?.firstOrNull { it.username.trim().equals(request.username.trim(), ignoreCase = true) }
                    ?.id
                    ?: _state.value.endpoints.firstOrNull { it.id == endpointId }?.playlists?.firstOrNull()?.id
                    ?: return
                // The credentials go through updateAccount, which passes this view model into
                // UpdateAccountTransform.
                updateAccount(endpointId, accountId, ApplyPlaylistDeepLinkCredentialsTransform(request))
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

        // A non-blank EPG URL from the request is applied to the endpoint and also copied into the
        // editor, so the editor shows it even when this endpoint is not the first.
        if (request.epgUrl.isNotBlank()) {
            mutateEndpoints(ApplyPlaylistDeepLinkEndpointsTransform(endpointId, request))
            _state.update { current ->
                current.copy(epg = current.epg.copy(endpointEpgUrl = request.epgUrl))
            }
        }
    }

    fun savePlaylistsAndSync(onDone: (String) -> Unit) {
        viewModelScope.launch {
            savePlaylistsAndSyncInternal(onDone)
        }
    }

    /**
     * Syncs only the active playlist, or lets the normalizer choose when none is set, then clears
     * busy and reloads before calling onDone.
     */
    private suspend fun savePlaylistsAndSyncInternal(onDone: (String) -> Unit) {
        val state = _state.value
        val finish = runPlaylistSaveAndSync(
            endpointId = null,
            onlyPlaylistId = state.lastPlaylistId,
        )
        _state.update {
            it.copy(
                message = finish.message,
                busy = false,
                epg = it.epg.copy(lastResults = finish.epg),
            )
        }
        // onDone is handed finish.message directly rather than having it read from state.
        loadFromStore()
        onDone(finish.message)
    }

    /**
     * Upgrades M3U endpoints that turn out to be Xtream, saves the endpoints, then syncs the
     * chosen playlists. A save or sync exception gives Partial with no EPG results; otherwise any
     * missing result or live error gives Partial.
     */
    private suspend fun runPlaylistSaveAndSync(
        endpointId: String?,
        onlyPlaylistId: String?,
    ): SaveSyncFinish {
        // Runs before the state is read, so the conversions are included in what gets saved.
        val m3uUpgrades = autoUpgradeM3uEndpoints()
        val state = _state.value
        // A single server counts only when an endpoint id is given and no single playlist is
        // forced; only then is a successful sync followed by selecting its first playlist.
        val savingSingleServer = !endpointId.isNullOrBlank() && onlyPlaylistId == null
        val playlistIds = if (onlyPlaylistId != null) {
            listOf(onlyPlaylistId)
        } else {
            SettingsNormalizer.playlistIdsForSync(
                endpoints = state.endpoints,
                endpointId = endpointId,
                lastPlaylistId = state.lastPlaylistId,
            )
        }
        // The active id falls back to the first synced id, then to the first account of any
        // endpoint; it can still be null when there are no accounts.
        val activePlaylistId = state.lastPlaylistId
            ?: playlistIds.firstOrNull()
            ?: state.endpoints.firstAnyAccountId()

        // Cancellation is rethrown so that a cancelled coroutine ends instead of reporting a sync
        // error.
        try {
            core.saveEndpoints(state.endpoints, activePlaylistId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SaveSyncFinish.Partial(e.formatSyncError(), emptyList())
        }

        val outcomes = try {
            core.syncPlaylists(playlistIds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SaveSyncFinish.Partial(e.formatSyncError(), emptyList())
        }
        // The EPG results of all outcomes are joined; outcomes with no result add none.
        val epg = outcomes.flatMap { it.result?.epg.orEmpty() }
        val message = outcomes.buildMultiSyncSummary(m3uUpgrades)
        // Only a missing result or a live error counts here; movie or series errors show in the
        // message but still allow Ok.
        val hasSyncError = outcomes.any { it.result == null || it.result.liveError != null }
        if (savingSingleServer && !hasSyncError) {
            playlistIds.firstOrNull()?.let { core.selectPlaylist(it) }
        }
        return if (hasSyncError) {
            SaveSyncFinish.Partial(message, epg)
        } else {
            SaveSyncFinish.Ok(message, epg)
        }
    }

    /**
     * Joins the per-playlist outcomes into one line: channel, movie and series totals first, then
     * the errors, with the conversion count at the front.
     */
    private fun List<PlaylistSyncOutcome>.buildMultiSyncSummary(m3uUpgrades: Int): String {
        // With no outcomes the text is just "Saved.", with the conversion note in front when
        // endpoints were converted.
        if (isEmpty()) {
            return buildString {
                if (m3uUpgrades > 0) {
                    append("Converted ")
                    append(m3uUpgrades)
                    append(" server(s) to Xtream Codes. ")
                }
                append("Saved.")
            }
        }

        var totalLive = 0
        val liveErrors = mutableListOf<String>()
        val movieCounts = mutableListOf<Int>()
        val seriesCounts = mutableListOf<Int>()
        var moviesApplicable = false
        var seriesApplicable = false
        // An outcome with no result adds only its error and no counts.
        forEach { outcome ->
            val label = playlistLabel(outcome.playlistId)
            val result = outcome.result
            if (result == null) {
                liveErrors += "$label: ${outcome.error ?: "sync failed"}"
                return@forEach
            }
            if (result.liveError != null) {
                liveErrors += "$label: ${result.liveError}"
            } else {
                // Channel counts from a playlist with a live error are left out, so the total
                // covers only the playlists that synced.
                totalLive += result.liveChannelsSynced ?: 0
            }
            if (result.moviesSynced != null || result.moviesError != null) {
                moviesApplicable = true
            }
            result.moviesSynced?.let { movieCounts += it }
            result.moviesError?.let { liveErrors += "$label movies: $it" }
            if (result.seriesSynced != null || result.seriesError != null) {
                seriesApplicable = true
            }
            result.seriesSynced?.let { seriesCounts += it }
            result.seriesError?.let { liveErrors += "$label series: $it" }
        }

        // Movies and series show a total only if some outcome reported them; for example, counts
        // 50 and 30 give "80 movies", and no reports leave movies out.
        val combined = SyncLiveAndEpgResult(
            liveChannelsSynced = totalLive,
            liveError = null,
            epg = emptyList(),
            moviesSynced = if (moviesApplicable) movieCounts.sum() else null,
            moviesError = null,
            seriesSynced = if (seriesApplicable) seriesCounts.sum() else null,
            seriesError = null,
        )
        // The combined result has no EPG entries, so the base text always ends with " Guide not
        // updated yet." For example, 100 channels with 80 movies gives "Synced 100 channels, 80
        // movies. Guide not updated yet."
        val base = buildSyncSummary(combined)
        return buildString {
            append(base)
            if (liveErrors.isNotEmpty()) {
                append(" ")
                append(liveErrors.joinToString("; "))
                append(".")
            }
            if (m3uUpgrades > 0) {
                // Inserted at the start after the rest is built, so the conversion note comes
                // before the counts.
                insert(0, "Converted $m3uUpgrades server(s) to Xtream Codes. ")
            }
        }
    }

    /**
     * The first endpoint holding the id is used. For example, server "Home" with two accounts, the
     * matching one with a blank label and username "bob", gives "Home · bob"; a single account
     * gives "Home", or the account name when the server label is blank.
     */
    private fun playlistLabel(playlistId: String): String {
        _state.value.endpoints.forEach { endpoint ->
            val playlist = endpoint.playlists.firstOrNull { it.id == playlistId } ?: return@forEach
            val accountName = playlist.label.ifBlank { playlist.username.ifBlank { endpoint.label.ifBlank { "Playlist" } } }
            return if (endpoint.playlists.size > 1) {
                "${endpoint.label.ifBlank { "Server" }} · $accountName"
            } else {
                endpoint.label.ifBlank { accountName }
            }
        }
        return "Playlist"
    }

    /**
     * Unlike firstAccountId, this looks at every endpoint and ignores whether an account is
     * enabled.
     */
    private fun List<XtreamEndpointEntry>.firstAnyAccountId(): String? =
        firstNotNullOfOrNull { endpoint -> endpoint.playlists.firstOrNull()?.id }

    /**
     * A non-blank message wins; otherwise known network exceptions get fixed hints and anything
     * else shows its class name.
     */
    private fun Throwable.formatSyncError(): String {
        val msg = message?.trim()
        if (!msg.isNullOrEmpty()) return msg
        return when (this) {
            is java.net.UnknownHostException -> "Could not resolve server host. Check the URL or your network."
            is java.net.SocketTimeoutException,
            is java.net.ConnectException,
            -> "Could not reach the server. Check the URL or network."
            else -> javaClass.simpleName.ifBlank { "Sync failed." }
        }
    }

    /**
     * A movie or series error replaces its count, and the first EPG result decides the guide text,
     * which is left out when it has no error and no programmes.
     */
    private fun buildSyncSummary(sync: SyncLiveAndEpgResult): String =
        buildString {
            append("Synced ")
            append(sync.liveChannelsSynced)
            append(" channels")
            when {
                sync.moviesError != null -> append(". (${sync.moviesError})")
                sync.moviesSynced != null -> {
                    append(", ")
                    append(sync.moviesSynced)
                    append(" movies")
                }
            }
            when {
                sync.seriesError != null -> append(". (${sync.seriesError})")
                sync.seriesSynced != null -> {
                    append(", ")
                    append(sync.seriesSynced)
                    append(" TV shows")
                }
            }
            append(".")
            val epg = sync.epg.firstOrNull()
            when {
                epg == null -> append(" Guide not updated yet.")
                epg.error != null -> append(" ${epg.error}.")
                // Zero programme counts add nothing.
                epg.programmesInserted > 0 -> {
                    append(" ")
                    append(epg.programmesInserted)
                    append(" guide programmes.")
                }
            }
        }

    /**
     * Ok marks a sync with no live errors; Partial covers save or sync exceptions and partial
     * failures. Both carry the text and the EPG results shown to the user.
     */
    private sealed class SaveSyncFinish {
        abstract val message: String
        abstract val epg: List<EpgRefreshResult>

        data class Ok(
            override val message: String,
            override val epg: List<EpgRefreshResult>,
        ) : SaveSyncFinish()

        data class Partial(
            override val message: String,
            override val epg: List<EpgRefreshResult> = emptyList(),
        ) : SaveSyncFinish()
    }

    // Saves the EPG settings, optionally refreshes the guide data afterwards and
    // reports the outcome.
    private suspend fun saveEpgSettingsInternal(refresh: Boolean, onDone: (String) -> Unit) {
        // Reads the editor at call time, so the source added or updated just before by the setup
        // flow is included.
        val epg = _state.value.epg

        // 1) Always save
        core.settingsRepository.patch(saveEpgSettingsInternalUpdate(epg))

        if (!refresh) {
            onDone("EPG settings saved.")
            return
        }

        // 2) Optional refresh
        val result = runCatching { core.refreshEpg() }
        // On success the store is reloaded before the summary is passed on; on failure the
        // settings stay saved and the error text is passed on.
        result.onSuccess { refreshed ->
            val ok = refreshed.count { it.ok }
            val programmes = refreshed.sumOf { it.programmesInserted }
            loadFromStore()
            onDone("EPG saved. Refreshed $ok/${refreshed.size} feed(s), $programmes programme(s).")
        }
        result.onFailure { e ->
            onDone("EPG saved but refresh failed — ${e.message ?: e::class.java.simpleName}")
        }
    }
}
