/*
 * Acts as the single app-wide entry point that builds the database, settings store, network
 * clients and repositories once, in dependency order, and exposes suspend actions the UI calls to
 * configure playlists, sync live and EPG data, manage licences and move settings to and from cloud
 * backups. Most actions switch to the IO dispatcher, read or patch the settings repository, then
 * call the matching repository or API. Backup import paths compare settings before and after an
 * import and re-sync playlists only when the playlist setup changed. Background EPG passes run in
 * a private supervisor scope, and one shared progress reporter wraps both live and EPG work. The
 * constructor records itself as the process-wide instance.
 */
package com.ralrelor.tv.core

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralrelor.tv.core.account.AccountProfiles
import com.ralrelor.tv.core.backup.BackupPasswordRequiredException
import com.ralrelor.tv.core.backup.BackupWrongPasswordException
import com.ralrelor.tv.core.backup.CloudBackupApi
import com.ralrelor.tv.core.backup.CloudBackupListResult
import com.ralrelor.tv.core.backup.CloudBackupPasswordStore
import com.ralrelor.tv.core.backup.CloudBackupResult
import com.ralrelor.tv.core.backup.CloudBackupUploadResult
import com.ralrelor.tv.core.backup.PushApi
import com.ralrelor.tv.core.backup.SettingsBackupCodec
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.diag.PerfLog
import com.ralrelor.tv.core.downloads.DownloadRepository
import com.ralrelor.tv.core.epg.ChannelMapRepository
import com.ralrelor.tv.core.epg.EpgRefreshResult
import com.ralrelor.tv.core.epg.EpgRepository
import com.ralrelor.tv.core.epg.RalreLorEpgFallback
import com.ralrelor.tv.core.lansetup.LanSetupApplyResult
import com.ralrelor.tv.core.lansetup.LanSetupPlaylistBuilder
import com.ralrelor.tv.core.lansetup.LanSetupPlaylistInput
import com.ralrelor.tv.core.letterboxd.LetterboxdLookup
import com.ralrelor.tv.core.license.LicenseCheckResult
import com.ralrelor.tv.core.license.LicenseIssueResult
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.license.LicenseRepository
import com.ralrelor.tv.core.mediaserver.MediaServerRepository
import com.ralrelor.tv.core.playlist.IptvCatalogApi
import com.ralrelor.tv.core.playlist.IptvSource
import com.ralrelor.tv.core.playlist.M3uApi
import com.ralrelor.tv.core.playlist.PortalTestResult
import com.ralrelor.tv.core.playlist.StalkerApi
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.AppSettingsJson
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.storage.StorageManager
import com.ralrelor.tv.core.subtitles.OpenSubtitlesApi
import com.ralrelor.tv.core.vod.VodCategoryPreloader
import com.ralrelor.tv.core.xtream.LiveRepository
import com.ralrelor.tv.core.xtream.SyncProgressReporter
import com.ralrelor.tv.core.xtream.VodRepository
import com.ralrelor.tv.core.xtream.XtreamApi
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials
import com.ralrelor.tv.core.xtream.XtreamVodApi
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Android app facade for catalogue state and actions.
 */
class RalreLorCore(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so the repositories built below can
     * hold it without tying themselves to an activity or other short-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * A supervisor job means a failing background EPG launch does not cancel sibling launches or
     * the scope itself.
     */
    private val coreScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Initializers run top to bottom, so the database and settings repository must come first: the
     * repositories further down take them as constructor arguments.
     */
    val database: RalreLorDatabase =
        timed("Boot.RalreLorCore.RalreLorDatabase.get") { RalreLorDatabase.get(appContext) }
    val settingsRepository: SettingsRepository =
        timed("Boot.RalreLorCore.SettingsRepository.<init>") {
            SettingsRepository(appContext, database)
        }
    val iptvCatalogApi: IptvCatalogApi = IptvCatalogApi(appContext)

    /**
     * One reporter instance is handed to the Xtream client and the EPG repository, so live and EPG
     * sync report progress through the same object.
     */
    val syncProgressReporter: SyncProgressReporter = SyncProgressReporter()
    /**
     * Created before the live, VOD and startup-capacity code, which all share this client.
     */
    internal val xtreamApi: XtreamApi = XtreamApi(progressReporter = syncProgressReporter)
    private val xtreamVodApi: XtreamVodApi = XtreamVodApi(xtreamApi)
    val liveRepository: LiveRepository =
        timed("Boot.RalreLorCore.LiveRepository.<init>") {
            LiveRepository(database, settingsRepository, xtreamApi)
        }
    val epgRepository: EpgRepository =
        timed("Boot.RalreLorCore.EpgRepository.<init>") {
            EpgRepository(
                db = database,
                settingsRepository = settingsRepository,
                cacheDir = appContext.cacheDir,
                progressReporter = syncProgressReporter,
            )
        }
    val vodRepository: VodRepository =
        timed("Boot.RalreLorCore.VodRepository.<init>") {
            VodRepository(database, settingsRepository, xtreamApi, xtreamVodApi)
        }
    val omniEpgFallback: RalreLorEpgFallback =
        timed("Boot.RalreLorCore.OmniEpgFallback.<init>") {
            RalreLorEpgFallback(
                epgRepository = epgRepository,
                settingsRepository = settingsRepository,
            )
        }
    val mediaServerRepository: MediaServerRepository =
        MediaServerRepository(settingsRepository, database.mediaServerDao())
    val channelMapRepository: ChannelMapRepository = ChannelMapRepository(appContext)
    val licenseRepository: LicenseRepository =
        timed("Boot.RalreLorCore.LicenseRepository.<init>") { LicenseRepository(appContext) }
    val cloudBackupApi: CloudBackupApi = CloudBackupApi()
    val cloudBackupPasswordStore: CloudBackupPasswordStore = CloudBackupPasswordStore(appContext)
    val pushApi: PushApi = PushApi()
    val opensubtitlesApi: OpenSubtitlesApi = OpenSubtitlesApi(appContext, settingsRepository)
    val letterboxdLookup: LetterboxdLookup = LetterboxdLookup()
    val downloadRepository: DownloadRepository =
        timed("Boot.RalreLorCore.DownloadRepository.<init>") {
            DownloadRepository(appContext, settingsRepository, vodRepository, database)
        }
    /**
     * Built after the download repository because it takes it as a dependency.
     */
    val storageManager: StorageManager = StorageManager(appContext, database, downloadRepository)

    val vodCategoryPreloader: VodCategoryPreloader = VodCategoryPreloader(settingsRepository, vodRepository)

    /**
     * Holds profile summaries after a cloud import brings down more than one profile; an empty
     * list means no choice is pending.
     */
    private val _profileChoice = MutableStateFlow<List<AccountProfiles.Summary>>(emptyList())
    val profileChoice: StateFlow<List<AccountProfiles.Summary>> = _profileChoice

    /** Runs [block] and, when perf logging is on, logs how long it took. */
    private inline fun <T> timed(name: String, block: () -> T): T {
        // When perf logging is off, the clock is never read and start stays 0; the second check
        // then skips logging, so 0 is never used in a subtraction.
        val start = if (PerfLog.enabled) SystemClock.uptimeMillis() else 0L
        val value = block()
        if (PerfLog.enabled) {
            Log.d("OMPerf", "$name took ${SystemClock.uptimeMillis() - start}ms")
        }
        return value
    }

    /**
     * Wraps the current settings JSON together with the account state JSON in one envelope, then
     * encodes it without a password, so the exported bytes are not encrypted here.
     */
    suspend fun exportBackupBytes(): ByteArray =
        withContext(Dispatchers.IO) {
            val settings = settingsRepository.load()
            val settingsJson = AppSettingsJson.json.encodeToString(AppSettings.serializer(), settings)
            val json = AccountProfiles.envelopeJson(settingsRepository.accountStateJson(), settingsJson)
            SettingsBackupCodec.encodeRawJson(json)
        }

    /**
     * Opens the envelope with the saved backup password, which may be null, and hands the JSON to
     * the settings repository. Unlike the private overload below, it does not check up front
     * whether a password is needed.
     */
    suspend fun importBackupBytes(bytes: ByteArray) {
        val json = SettingsBackupCodec.openEnvelopeJson(bytes, cloudBackupPasswordStore.getPassword())
        settingsRepository.importAccountEnvelope(json)
    }

    fun cloudBackupPasswordConfigured(): Boolean = cloudBackupPasswordStore.isConfigured
    fun saveCloudBackupPassword(password: String) {
        cloudBackupPasswordStore.setPassword(password)
    }
    fun clearCloudBackupPassword() { cloudBackupPasswordStore.clearPassword() }

    /**
     * Settings loads are wrapped in runCatching, so a failed read before the import forces a full
     * re-sync, and a failed read after it skips both cache invalidation and re-sync.
     */
    suspend fun importBackupAndResyncCatalogue(bytes: ByteArray) {
        val before = runCatching { settingsRepository.load() }.getOrNull()
        importBackupBytes(bytes)
        val after = runCatching { settingsRepository.load() }.getOrNull() ?: return
        // VOD category caches are dropped after every successful import, whether or not the
        // playlists changed.
        vodCategoryPreloader.invalidateMovies()
        vodCategoryPreloader.invalidateSeries()
        // Re-syncs only when the playlist setup moved. For example, an import that changes only
        // the theme keeps the same endpoints, user playlists and selected id, so no network sync
        // runs.
        if (before == null ||
            before.endpoints != after.endpoints ||
            before.userPlaylists != after.userPlaylists ||
            before.lastPlaylistId != after.lastPlaylistId
        ) {
            syncConfiguredPlaylists(after)
        }
    }

    /**
     * Replaces every existing endpoint with a single Xtream server. The same new UUID becomes the
     * endpoint id, the account id and the selected playlist id. URL and username are trimmed, but
     * the password is kept as typed.
     */
    suspend fun updateServer(portalUrl: String, username: String, password: String, label: String = "My server") {
        settingsRepository.patch { s ->
            val id = UUID.randomUUID().toString()
            s.copy(
                endpoints = listOf(XtreamEndpointEntry(
                    id = id, label = label, portalUrl = portalUrl.trim(),
                    playlists = listOf(XtreamPlaylistEntry(id = id, label = "Primary", username = username.trim(), password = password, enabled = true)),
                )),
                lastPlaylistId = id,
            )
        }
    }

    /**
     * Picks a tester by stored playlist type; a blank user agent setting falls back to each
     * client's default constructor instead of sending an empty header.
     */
    suspend fun testConnection(endpoint: XtreamEndpointEntry, account: XtreamPlaylistEntry? = null): PortalTestResult =
        withContext(Dispatchers.IO) {
            val ua = settingsRepository.load().xtreamUserAgent
            when (PlaylistType.fromStorageId(endpoint.type)) {
                PlaylistType.XTREAM -> {
                    // With no explicit account, the endpoint's first account is tested; an
                    // endpoint without accounts gets a failed result instead of a network call.
                    val playlist = account ?: endpoint.playlists.firstOrNull() ?: return@withContext PortalTestResult(null, false, "No account to test.")
                    xtreamApi.testPortal(endpoint, playlist)
                }
                PlaylistType.M3U -> (if (ua.isBlank()) M3uApi() else M3uApi(userAgent = ua)).test(endpoint.m3uUrl)
                PlaylistType.STALKER -> (if (ua.isBlank()) StalkerApi() else StalkerApi(userAgent = ua))
                    .test(endpoint.portalUrl, endpoint.macAddress)
            }
        }

    suspend fun detectXtreamFromM3u(m3uUrl: String): XtreamM3uCredentials? = withContext(Dispatchers.IO) {
        detectXtreamFromM3uWork(m3uUrl)
    }

    suspend fun detectXtreamCredentialsFromM3u(m3uUrl: String): XtreamM3uCredentials? = detectXtreamFromM3u(m3uUrl)

    /**
     * Calls the account-info endpoint once per enabled Xtream account that has a username, one
     * after another. Other playlist types, disabled accounts and blank usernames are skipped.
     */
    suspend fun fetchPlaylistInfo(): List<PlaylistInfoRow> = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        val rows = mutableListOf<PlaylistInfoRow>()
        for (endpoint in settings.endpoints) {
            if (PlaylistType.fromStorageId(endpoint.type) != PlaylistType.XTREAM) continue
            for (playlist in endpoint.playlists) {
                if (!playlist.enabled || playlist.username.isBlank()) continue
                val info = xtreamApi.fetchAccountInfo(endpoint, playlist)
                // The title falls back from endpoint label to portal URL to the literal "Server".
                // The account part is added only when the endpoint has more than one account. For
                // example, label "Home" with accounts "Main" and a blank-labelled "bob" gives
                // "Home · Main" and "Home · bob".
                val base = endpoint.label.ifBlank { endpoint.portalUrl.ifBlank { "Server" } }
                val leaf = playlist.label.ifBlank { playlist.username }
                val title = if (endpoint.playlists.size > 1) "$base · $leaf" else base
                rows += PlaylistInfoRow(
                    endpointId = endpoint.id,
                    accountId = playlist.id,
                    label = title,
                    portalUrl = endpoint.portalUrl,
                    username = playlist.username,
                    info = info,
                )
            }
        }
        rows
    }

    /**
     * Moves the startup selection off a full account. It returns null unless the selected enabled
     * Xtream account reports FULL and another enabled Xtream account reports AVAILABLE. Otherwise
     * it returns the new selected id.
     */
    suspend fun selectStartupPlaylistByCapacity(): String? = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        val candidates = settings.endpoints.flatMap { endpoint ->
            if (PlaylistType.fromStorageId(endpoint.type) != PlaylistType.XTREAM) {
                emptyList()
            } else {
                endpoint.playlists.filter { it.enabled }.map { endpoint to it }
            }
        }
        val current = candidates.firstOrNull { (_, playlist) ->
            playlist.id == settings.lastPlaylistId
        } ?: return@withContext null
        if (classifyStartupCapacity(xtreamApi.fetchStartupAccountInfo(current.first, current.second)) != StartupCapacity.FULL) {
            return@withContext null
        }
        // firstOrNull stops at the first match, so capacity is fetched one account at a time, in
        // endpoint order, only until an AVAILABLE one is found.
        val replacement = candidates.firstOrNull { (endpoint, playlist) ->
            playlist.id != current.second.id &&
                classifyStartupCapacity(xtreamApi.fetchStartupAccountInfo(endpoint, playlist)) == StartupCapacity.AVAILABLE
        } ?: return@withContext null
        // The capacity checks are network calls, so the selection may have changed meanwhile. The
        // id checked is compared again before patching and once more inside the patch, so a user's
        // newer choice is never overwritten.
        val selectedIdThatWasAnalyzed = settings.lastPlaylistId
        val latest = settingsRepository.load()
        if (latest.lastPlaylistId != selectedIdThatWasAnalyzed) return@withContext null
        // Set only inside the patch lambda, so it stays null when the patch finds the selection
        // already changed.
        var selectedId: String? = null
        settingsRepository.patch { current ->
            if (current.lastPlaylistId != selectedIdThatWasAnalyzed) return@patch current
            selectedId = replacement.second.id
            current.copy(lastPlaylistId = replacement.second.id)
        }
        selectedId
    }

    /**
     * Overwrites the whole endpoint list and the selection in one patch, so both change together.
     */
    suspend fun saveEndpoints(endpoints: List<XtreamEndpointEntry>, lastPlaylistId: String?) {
        settingsRepository.patch { s -> s.copy(endpoints = endpoints, lastPlaylistId = lastPlaylistId) }
    }

    suspend fun selectPlaylist(playlistId: String?) {
        settingsRepository.patch { s -> s.copy(lastPlaylistId = playlistId) }
    }

    suspend fun currentSettings(): AppSettings = settingsRepository.load()

    suspend fun loadSettings(): AppSettings = currentSettings()

    /** Creates a profile, enters it and returns its id. */
    suspend fun createProfile(name: String, iconId: String): String {
        settingsRepository.createProfile(name, iconId)
        return settingsRepository.activeProfileId().orEmpty()
    }

    suspend fun switchProfile(profileId: String): AppSettings = settingsRepository.switchProfile(profileId)

    /**
     * One-tap channel import: adds an approved catalogue source as an M3U playlist,
     * selects it and syncs it.
     */
    suspend fun importCatalogSource(countryName: String, source: IptvSource): SyncLiveAndEpgResult {
        // Throws IllegalArgumentException unless the URL starts with the prefix from the system
        // property "ralrelor.catalog.streams.url", or the built-in prefix when that property is
        // unset.
        require(source.url.startsWith(System.getProperty("ralrelor.catalog.streams.url") ?: "https://sources.example/iptvsources/streams/")) {
            "The selected playlist URL is not an approved RalreLor source."
        }
        // Endpoint and account get separate UUIDs; the account is also named as the endpoint's EPG
        // playlist, so EPG is fetched through this M3U source.
        val playlistId = UUID.randomUUID().toString()
        val endpointId = UUID.randomUUID().toString()
        val playlist = XtreamPlaylistEntry(id = playlistId, label = source.source, enabled = true)
        val endpoint = XtreamEndpointEntry(
            id = endpointId,
            label = "$countryName · ${source.source}",
            playlists = listOf(playlist),
            epgPlaylistId = playlistId,
            type = PlaylistType.M3U.storageId,
            m3uUrl = source.url,
        )
        // Loads and then saves, not patch, so the filter and append work on this snapshot.
        // Endpoints without any portal, M3U URL, MAC address or username are dropped, and the new
        // source is appended and selected.
        val current = settingsRepository.load()
        val existingEndpoints = current.endpoints.filter { it.hasLanSetupSource() }
        settingsRepository.save(
            current.copy(endpoints = existingEndpoints + endpoint, lastPlaylistId = playlistId),
        )
        // Runs a full live sync for the new playlist and starts background EPG if the live sync
        // succeeds.
        return syncLiveAndEpg(playlistId)
    }

    suspend fun applyLanSetupPlaylist(
        input: LanSetupPlaylistInput,
        onProgress: (String) -> Unit = {},
    ): LanSetupApplyResult = withContext(Dispatchers.IO) { applyLanSetupPlaylistWork(input, onProgress) }

    /** Returns a rejection when the input or the licence doesn't allow this playlist, else null. */
    internal suspend fun lanSetupRejected(input: LanSetupPlaylistInput): LanSetupApplyResult? {
        // Checks run in order and the first failing one wins: input preflight, the PLAYLIST
        // permission, STALKER_SUPPORT for stalker input, then the source count.
        LanSetupPlaylistBuilder.preflight(input)?.let { return LanSetupApplyResult(false, it) }
        if (!LicensePermissions.has("PLAYLIST")) {
            return LanSetupApplyResult(false, "This feature is for premium users only")
        }
        // Normalises case with the root locale, so " Stalker " and "STALKER" both match.
        val type = input.type.trim().lowercase(Locale.ROOT)
        if (type == "stalker" && !LicensePermissions.has("STALKER_SUPPORT")) {
            return LanSetupApplyResult(false, "Your licence does not include Stalker portals.")
        }
        // Without a counted licence value the limit is 0, and any count, including 0, then meets
        // used >= limit. For example, a limit of 2 with two configured endpoints rejects a third.
        val limit = LicensePermissions.countedValue("PLAYLIST_SRC_COUNT_") ?: 0
        // Only endpoints that have some source count toward the limit; empty placeholder endpoints
        // are ignored.
        val used = settingsRepository.load().endpoints.count { it.hasLanSetupSource() }
        if (used >= limit) {
            return LanSetupApplyResult(false, "Your licence does not allow another playlist source.")
        }
        return null
    }

    /** True when the endpoint has a portal, M3U URL, MAC address or any account with a username. */
    internal fun XtreamEndpointEntry.hasLanSetupSource(): Boolean =
        portalUrl.isNotBlank() || m3uUrl.isNotBlank() || macAddress.isNotBlank() ||
            playlists.any { it.username.isNotBlank() }

    suspend fun refreshEpg(): List<EpgRefreshResult> = withContext(Dispatchers.IO) { epgRepository.refreshAll() }
    /**
     * Unlike its neighbours, it does not switch dispatcher here.
     */
    suspend fun refreshChannelMap(): Boolean = channelMapRepository.refresh()

    /**
     * Returns true only when a refresh ran and at least one source succeeded; a disabled launch
     * refresh or no EPG sources returns false without network work.
     */
    suspend fun maybeAutoRefreshEpgOnStartup(): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        if (!settings.epgDownloadOnLaunch) return@withContext false
        if (epgRepository.listEpgSourceDescriptors(settings).isEmpty()) return@withContext false

        // An interval of 0 or less is treated as 1 hour.
        val intervalHours = settings.epgAutoUpdateIntervalHours.coerceAtLeast(1)
        val nowSec = System.currentTimeMillis() / 1000
        val lastRun = settings.epgLastAutoUpdateUtc ?: 0L
        val lastChanged = settings.epgSourceLastUpdated.values.maxOrNull() ?: 0L
        // The newer of the last auto run and the latest source change counts as the last refresh.
        // Both are read as epoch seconds to match nowSec.
        val lastAt = max(lastRun, lastChanged)
        // A value of 0 means nothing was ever recorded, so the interval check is skipped and a
        // refresh runs. For example, with a 12-hour interval and lastAt 10 hours ago, 10.0 < 12
        // returns false.
        if (lastAt > 0) {
            val elapsedHours = (nowSec - lastAt) / 3600.0
            if (elapsedHours < intervalHours) return@withContext false
        }

        val results = refreshEpg()
        results.any { it.ok }
    }

    /**
     * Only the live sync sits inside the progress session. The EPG pass is launched in the core
     * scope under its own session and is not awaited, so this returns as soon as live data is
     * done.
     */
    suspend fun syncLiveAndEpg(playlistId: String? = null, startEpg: Boolean = true): SyncLiveAndEpgResult =
        withContext(Dispatchers.IO) {
            val result = syncProgressReporter.withSession { syncLiveAndEpgResult(playlistId) }
            if (startEpg && result.liveError == null) startBackgroundEpgSync()
            result
        }

    /** Refresh several playlists, starting one background EPG pass
     *  only if at least one succeeded. */
    suspend fun syncPlaylists(playlistIds: List<String>): List<PlaylistSyncOutcome> {
        // The result list matches the input order and has one entry per id.
        val outcomes = ArrayList<PlaylistSyncOutcome>(playlistIds.size)
        var anyLive = false
        for (id in playlistIds) {
            try {
                // EPG start is suppressed per playlist, so at most one background EPG pass follows
                // the whole batch.
                val result = syncLiveAndEpg(id, startEpg = false)
                anyLive = anyLive || result.liveError == null
                outcomes += PlaylistSyncOutcome(id, result, null)
            } catch (e: CancellationException) {
                // Cancellation is control flow, not a failed playlist.
                throw e
            } catch (e: Exception) {
                // A thrown failure is recorded with its message, or the exception's simple class
                // name when there is none, and the loop continues. For example, ids A, B, C where
                // B throws give three outcomes, and EPG still starts if A or C succeeded.
                outcomes += PlaylistSyncOutcome(id, null, e.message ?: e.javaClass.simpleName)
            }
        }
        if (anyLive) startBackgroundEpgSync()
        return outcomes
    }

    private suspend fun syncConfiguredPlaylists(settings: AppSettings) {
        // The normaliser decides which ids to sync from the endpoints and current selection; an
        // empty list skips the batch and its EPG start.
        val ids = SettingsNormalizer.playlistIdsForSync(settings.endpoints, null, settings.lastPlaylistId)
        if (ids.isEmpty()) return
        syncPlaylists(ids)
    }

    fun startBackgroundEpgSync() {
        // Fire-and-forget: the caller gets no handle, and failures stay inside the supervisor
        // scope.
        coreScope.launch {
            syncProgressReporter.withSession { startBackgroundEpgSyncWork() }
        }
    }

    suspend fun ensureLicense(): LicenseIssueResult =
        withContext(Dispatchers.IO) { licenseRepository.ensureFreshLicense() }
    suspend fun checkLicense(): LicenseCheckResult =
        withContext(Dispatchers.IO) { licenseRepository.checkLicense() }

    /**
     * Downloads a cloud backup (the latest, or a specific snapshot when [backupId]
     * is provided), then overwrites local settings and re-syncs the catalogue.
     *
     * @param backupId null = use the latest backup; non-null = restore that
     *   specific snapshot.
     */
    suspend fun syncFromCloud(backupId: Long? = null): SyncFromCloudOutcome = withContext(Dispatchers.IO) {
        // Reading the device identity is not guarded here, so a failure propagates to the caller,
        // unlike in the push and account paths below.
        val identity = licenseRepository.deviceIdentity()
        when (val res = cloudBackupApi.download(identity, backupId)) {
            is CloudBackupResult.Error -> SyncFromCloudOutcome.Error(res.code, res.message)
            is CloudBackupResult.Ok -> decodeAndRestoreCloudPayload(res)
        }
    }

    /** List the cloud backups for this device. */
    suspend fun listCloudBackups(): CloudBackupListResult = withContext(Dispatchers.IO) {
        val identity = licenseRepository.deviceIdentity()
        cloudBackupApi.list(identity)
    }

    /**
     * Push local settings to the cloud backup slot.
     *
     * Refuses to upload when the local config is empty and returns code
     * `empty_settings` so the UI can surface a hint.
     */
    suspend fun uploadToCloud(): UploadToCloudOutcome = withContext(Dispatchers.IO) {
        // A separate check from hasLanSetupSource: it also counts user playlists.
        val settings = settingsRepository.load()
        // Counts as configured when there is a portal URL, an M3U URL, a MAC address, a user
        // playlist, or any account username.
        val hasLocalSettings = settings.endpoints.any { !it.portalUrl.isBlank() || it.m3uUrl.isNotBlank() || it.macAddress.isNotBlank() } ||
            settings.userPlaylists.isNotEmpty() ||
            settings.endpoints.any { ep -> ep.playlists.any { it.username.isNotBlank() } }
        // Returns before reading the identity or contacting the server, so an empty install cannot
        // replace the cloud copy with default settings.
        if (!hasLocalSettings) {
            return@withContext UploadToCloudOutcome.Error(
                "empty_settings",
                "Local configuration looks empty — refusing to upload to avoid " +
                    "overwriting the cloud snapshot with defaults.",
            )
        }

        val identity = try {
            licenseRepository.deviceIdentity()
        } catch (e: Exception) {
            return@withContext UploadToCloudOutcome.Error(
                "no_device",
                e.message ?: "Could not read device identity.",
            )
        }

        // Serialize and, when a password is configured, encrypt the backup.
        val password = cloudBackupPasswordStore.getPassword()
        // The same envelope as the local export, but encrypted when a backup password is saved; a
        // null password leaves it unencrypted.
        val bytes = try {
            val settingsJson = AppSettingsJson.json.encodeToString(AppSettings.serializer(), settings)
            val json = AccountProfiles.envelopeJson(settingsRepository.accountStateJson(), settingsJson)
            SettingsBackupCodec.encodeRawJson(json, password)
        } catch (e: Exception) {
            return@withContext UploadToCloudOutcome.Error(
                "encode",
                e.message ?: "Could not encode settings backup.",
            )
        }
        // Hash of the backup password, sent along when one is set.
        val pwHash = if (password != null) SettingsBackupCodec.passwordHash(password) else null
        when (val res = cloudBackupApi.upload(identity, bytes, pwHash)) {
            is CloudBackupUploadResult.Error -> UploadToCloudOutcome.Error(res.code, res.message)
            is CloudBackupUploadResult.Ok -> UploadToCloudOutcome.Uploaded(
                sizeBytes = res.sizeBytes ?: bytes.size.toLong(),
                updatedAt = res.updatedAt,
                passwordProtected = res.passwordProtected,
            )
        }
    }

    /** Register this device's push token. */
    suspend fun registerPushToken(token: String): Boolean = withContext(Dispatchers.IO) {
        registerPushTokenWork(token)
    }

    /**
     * Apply a pushed config: fetches the backup ([backupId] when given, else the
     * latest), imports it, and acks [messageId] once it is applied.
     */
    suspend fun applyPushedConfig(backupId: Long?, messageId: Long?): Boolean = withContext(Dispatchers.IO) {
        // Any identity failure simply returns false, because this path runs without a UI to show
        // an error.
        val identity = try {
            licenseRepository.deviceIdentity()
        } catch (_: Exception) {
            return@withContext false
        }
        // A failed download or import is not acked.
        val applied = when (val res = cloudBackupApi.download(identity, backupId)) {
            is CloudBackupResult.Error -> false
            is CloudBackupResult.Ok -> tryApplyCloudPayload(res)
        }
        // Ack is skipped when the import failed or no message id was given, so an unapplied push
        // stays pending.
        if (applied && messageId != null) pushApi.ack(identity, messageId)
        applied
    }

    /**
     * Applies a pending push for this device, if any: an account push re-runs
     * [syncAccount], any other downloads and imports the named backup. The push is
     * acked only when something was applied. Returns true in that case.
     */
    suspend fun applyPendingCloudConfig(): Boolean = withContext(Dispatchers.IO) {
        val identity = try {
            licenseRepository.deviceIdentity()
        } catch (_: Exception) {
            return@withContext false
        }
        // Null means nothing is pending for this device.
        val pending = pushApi.checkPending(identity) ?: return@withContext false
        // An "account_sync" push re-runs syncAccount; any other kind downloads the backup id named
        // in the push.
        val applied = if (pending.kind == "account_sync") {
            syncAccount()
        } else {
            when (val res = cloudBackupApi.download(identity, pending.backupId)) {
                is CloudBackupResult.Error -> false
                is CloudBackupResult.Ok -> tryApplyCloudPayload(res)
            }
        }
        // Ack closes the receipt only once the config is actually live locally.
        if (applied) pushApi.ack(identity, pending.messageId)
        applied
    }

    /**
     * "Sync account" — merges this device's account state with the account copy
     * in the cloud and applies the merged account state and active settings.
     *
     * @return false when the device identity can't be read, there is no cloud
     *   account copy, or the merged settings can't be decoded.
     */
    suspend fun syncAccount(): Boolean = withContext(Dispatchers.IO) {
        val identity = try {
            licenseRepository.deviceIdentity()
        } catch (_: Exception) {
            return@withContext false
        }
        val localAccount = settingsRepository.accountStateJson()
        // Sends the local account version and synced ids; a null reply means there is no cloud
        // copy.
        val (accountVersion, syncedIds) = AccountProfiles.syncRequest(localAccount)
        val mergedAccount = cloudBackupApi.syncAccount(
            identity,
            accountVersion,
            syncedIds,
        ) ?: return@withContext false
        // Counts the synced ids only when they parse as a list; any other shape counts as 0.
        val pulled = (AccountProfiles.parse(syncedIds) as? List<*>)?.size ?: 0
        // Read again after the request, so profile changes made while it ran stay.
        val current = settingsRepository.load()
        val settingsJson = AppSettingsJson.json.encodeToString(AppSettings.serializer(), current)
        // Merges against the account state read again now, not the earlier snapshot, so it matches
        // the freshly loaded settings.
        val (accountJson, settingsOut) =
            AccountProfiles.applySync(settingsRepository.accountStateJson(), settingsJson, mergedAccount, pulled)
        // A merge result that doesn't decode as AppSettings returns false before anything is
        // written, so local state stays as it was.
        val loaded = runCatching { AppSettingsJson.json.decodeFromString(AppSettings.serializer(), settingsOut) }.getOrNull()
            ?: return@withContext false
        // Account state and active settings are replaced in one call.
        settingsRepository.replaceAccountState(accountJson, loaded)
        true
    }

    /**
     * Cloud payload → import → catalogue re-sync, mapping password and decode
     * failures to error outcomes.
     */
    private suspend fun decodeAndRestoreCloudPayload(res: CloudBackupResult.Ok): SyncFromCloudOutcome {
        // Exception order matters: both password exceptions must be caught before the general
        // Exception, or they would be reported as a "decode" error.
        return try {
            importBackupAndResyncCatalogue(res.bytes, res.passwordProtected)
            SyncFromCloudOutcome.Restored(res.sizeBytes, res.updatedAt)
        } catch (e: BackupPasswordRequiredException) {
            SyncFromCloudOutcome.Error("password_required",
                "This backup is password-protected — save the password under Cloud backup password and try again.")
        } catch (e: BackupWrongPasswordException) {
            SyncFromCloudOutcome.Error("wrong_password", e.message ?: "Incorrect password for this encrypted backup.")
        } catch (e: Exception) {
            SyncFromCloudOutcome.Error("decode", e.message ?: "Could not decode backup")
        }
    }

    /** True when the config was applied locally (safe to ack); any failure gives false. */
    private suspend fun tryApplyCloudPayload(res: CloudBackupResult.Ok): Boolean =
        runCatching { importBackupAndResyncCatalogue(res.bytes, res.passwordProtected) }.isSuccess

    /** Decrypt via saved backup password (when protected), import, and re-sync. */
    private suspend fun importBackupAndResyncCatalogue(bytes: ByteArray, passwordProtected: Boolean) {
        // Snapshot taken before decryption, so the change check below compares against the
        // settings from before the import.
        val before = runCatching { settingsRepository.load() }.getOrNull()
        val pw = cloudBackupPasswordStore.getPassword()
        // A password is required when the server flags the backup or the bytes themselves look
        // encrypted. A missing or blank saved password throws before any decryption is tried.
        val needPw = passwordProtected || SettingsBackupCodec.isEncryptedBlob(bytes)
        if (needPw && pw.isNullOrBlank()) throw BackupPasswordRequiredException()
        val json = SettingsBackupCodec.openEnvelopeJson(bytes, pw)
        // Uses the settings the import returns instead of loading them again.
        val after = settingsRepository.importAccountEnvelope(json)
        vodCategoryPreloader.invalidateMovies()
        vodCategoryPreloader.invalidateSeries()
        if (before == null ||
            before.endpoints != after.endpoints ||
            before.userPlaylists != after.userPlaylists ||
            before.lastPlaylistId != after.lastPlaylistId
        ) {
            syncConfiguredPlaylists(after)
        }
        // Multiple profiles came down → offer them as a choice.
        val profiles = settingsRepository.profileSummaries()
        // A single profile sets nothing, so an earlier pending choice stays until cleared.
        if (profiles.size > 1) _profileChoice.value = profiles
    }

    /** Dismisses the pending profile choice. */
    fun clearProfileChoice() {
        // Resetting to an empty list hides the choice for any collector of profileChoice.
        _profileChoice.value = emptyList()
    }

    /**
     * The init block follows all property initializers, so the instance is published only after
     * every field above is set. A later construction replaces it.
     */
    init {
        instance = this
    }

    companion object {
        /**
         * Volatile so a core published on one thread is seen by readers on others.
         */
        @Volatile private var instance: RalreLorCore? = null

        /** The core the application built (the same one as RalreLorApplication.core). */
        fun getInstance(): RalreLorCore = checkNotNull(instance)
    }
}
