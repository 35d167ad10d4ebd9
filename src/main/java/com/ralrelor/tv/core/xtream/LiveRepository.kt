/*
 * Downloads the live-TV channel catalogue for one configured account, stores it in the local
 * database, and then answers channel queries and playback-URL lookups from that stored copy. A
 * sync loads settings and resolves the account with SettingsNormalizer.findAccount. It then
 * branches on the playlist type (M3U, Stalker or Xtream), records the account as the last used
 * one, and hands the categories and streams to persistParsedLibrary. That method writes them in
 * one DAO call and then reapplies stored group icons. Stored rows are keyed by the endpoint id
 * used as library id, so the query methods return data only after a sync has written that library.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.player.FailoverSource
import com.ralrelor.tv.core.playlist.M3uApi
import com.ralrelor.tv.core.playlist.StalkerApi
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.ServerInfo
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveRepository(
    private val db: RalreLorDatabase,
    private val settingsRepository: SettingsRepository,
    private val xtream: XtreamApi = XtreamApi()
) {
    internal val dao = db.liveDao()

    /**
     * A new client is built on each call, so a changed user agent in settings takes effect on the
     * next sync.
     */
    private fun m3uApiFor(settings: AppSettings) = M3uApi(userAgent = settings.xtreamUserAgent)

    /**
     * A blank user agent is not passed on, so StalkerApi keeps its own default; M3uApi, by
     * contrast, receives the setting as is.
     */
    private fun stalkerApiFor(settings: AppSettings) =
        if (settings.xtreamUserAgent.isBlank()) StalkerApi() else StalkerApi(userAgent = settings.xtreamUserAgent)

    /**
     * Returns null when no account matches or the account is not Xtream, because only Xtream is
     * asked for connection counts. The label falls back from playlist label to username to
     * endpoint label to "Playlist"; for example, a blank label and username "bob" give "bob".
     */
    suspend fun checkAccountConnections(playlistId: String?): AccountConnectionStatus? = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId) ?: return@withContext null
        if (PlaylistType.fromStorageId(endpoint.type) != PlaylistType.XTREAM) return@withContext null
        val status = xtream.fetchAccountInfo(endpoint, playlist)
        AccountConnectionStatus(
            ok = status.ok,
            activeConnections = status.activeConnections,
            maxConnections = status.maxConnections,
            accountLabel = playlist.label.ifBlank { playlist.username.ifBlank { endpoint.label.ifBlank { "Playlist" } } }
        )
    }

    /**
     * The result is the number of streams received; any failure inside the sync arrives as
     * Result.failure rather than being thrown.
     */
    suspend fun syncLive(playlistId: String?): Result<Int> = withContext(Dispatchers.IO) {
        withProgressSession {
            runSyncLive(playlistId)
        }
    }

    /**
     * Without a progress reporter the block just runs directly. The block is crossinline because
     * it is called inside the withSession lambda.
     */
    private suspend inline fun <T> withProgressSession(crossinline block: suspend () -> T): T {
        val reporter = xtream.progressReporter
        return if (reporter != null) reporter.withSession { block() } else block()
    }

    /**
     * runCatching wraps the whole sync, so the error() and check() calls below become failures of
     * the returned Result.
     */
    internal suspend fun runSyncLive(playlistId: String?): Result<Int> = runCatching {
        val settings = settingsRepository.load()
        val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId)
            ?: error("No account configured. Add a server under Settings → Playlists first.")

        when (PlaylistType.fromStorageId(endpoint.type)) {
            PlaylistType.M3U -> {
                check(endpoint.m3uUrl.isNotBlank()) { "This M3U server has no playlist URL configured." }
                val parsed = m3uApiFor(settings).fetchAndParse(endpoint.m3uUrl)
                // The account is pinned only after the fetch has succeeded, so a failed download
                // leaves lastPlaylistId unchanged.
                pinActiveAccount(playlist.id)
                persistParsedLibrary(
                    libraryId = endpoint.id,
                    playlistId = playlist.id,
                    cats = parsed.categories,
                    streams = parsed.streams,
                    phaseLabel = "M3U channels"
                )
            }
            PlaylistType.STALKER -> {
                check(endpoint.portalUrl.isNotBlank()) { "This Stalker server has no portal URL configured." }
                check(endpoint.macAddress.isNotBlank()) { "This Stalker server has no MAC address configured." }
                val parsed = stalkerApiFor(settings).fetchCatalogue(endpoint.portalUrl, endpoint.macAddress)
                pinActiveAccount(playlist.id)
                persistParsedLibrary(
                    libraryId = endpoint.id,
                    playlistId = playlist.id,
                    cats = parsed.categories,
                    streams = parsed.streams,
                    phaseLabel = "Stalker channels"
                )
            }
            PlaylistType.XTREAM -> runSyncLiveXtream(settings, endpoint, playlist)
        }
    }

    private suspend fun pinActiveAccount(playlistId: String) {
        settingsRepository.patch { it.copy(lastPlaylistId = playlistId) }
    }

    private suspend fun runSyncLiveXtream(
        settings: AppSettings,
        endpoint: XtreamEndpointEntry,
        playlist: XtreamPlaylistEntry
    ): Int {
        // The endpoint id is the library id; the playlist id is stored on each stream row
        // alongside it.
        val libraryId = endpoint.id
        val portal = xtream.normalizePortalBase(endpoint.portalUrl)
        // Login is checked before any catalogue request; when it fails, the portal's reason is
        // used if one was given, otherwise a generic message.
        val login = xtream.validateLogin(endpoint, playlist)
        if (!login.ok) {
            error(login.reason ?: "Portal login failed.")
        }

        // Server info is saved per playlist before the catalogue fetch, because resolvePlayUrl
        // later reads playlistServerInfo to build Xtream URLs. When the login carries no server
        // info, the per-playlist entry becomes an empty ServerInfo while lastServerInfo becomes
        // null.
        settingsRepository.patch { s ->
            s.copy(
                lastServerInfo = login.serverInfo,
                playlistServerInfo = s.playlistServerInfo.toMutableMap().apply {
                    put(playlist.id, login.serverInfo ?: ServerInfo())
                },
                lastPlaylistId = playlist.id
            )
        }

        // Categories and streams are fetched one after the other; an exception in either ends the
        // sync before anything is written.
        val cats = xtream.fetchLiveCategories(base = portal, user = playlist.username, pass = playlist.password)
        val streams = xtream.fetchLiveStreams(base = portal, user = playlist.username, pass = playlist.password)

        return persistParsedLibrary(libraryId, playlist.id, cats, streams, "live channels")
    }

    private suspend fun persistParsedLibrary(
        libraryId: String,
        playlistId: String,
        cats: List<LiveCategoryDto>,
        streams: List<LiveStreamDto>,
        phaseLabel: String
    ): Int {
        // The Saving phase is reported at 100 percent before the database write begins.
        xtream.progressReporter?.update(SyncProgress(
            phase = SyncPhase.Saving,
            label = phaseLabel,
            percent = 100
        ))
        val catEntities = cats.map { LiveCategoryEntity(libraryId, it.categoryId, it.name, it.sortOrder) }
        val streamEntities = streams.map { st ->
            LiveStreamEntity(
                libraryId,
                playlistId,
                st.streamId,
                st.name,
                st.icon,
                st.categoryId,
                st.epgChannelId,
                st.containerExtension,
                st.directSource,
                st.tvArchive,
                st.tvArchiveDuration,
                st.rawJson,
                st.sortOrder
            )
        }

        // Categories and streams for the library go to the DAO in a single replace call, and only
        // then are group icons applied.
        dao.replaceLiveLibrary(libraryId, catEntities, streamEntities)
        // Streams are grouped by category so that each group passes the EPG channel ids of its own
        // channels; a category with no streams gets an empty list.
        val epgByCategory = streams.groupBy { it.categoryId }
        GroupIcons.applyStored(
            settingsRepository = settingsRepository,
            catalogue = "live",
            playlistId = playlistId,
            libraryId = libraryId,
            groups = cats.map { cat ->
                GroupIcons.CatalogueGroup(
                    categoryId = cat.categoryId,
                    categoryName = cat.name,
                    epgChannelIds = epgByCategory[cat.categoryId]?.map { it.epgChannelId }.orEmpty()
                )
            },
            prune = true
        )
        // This counts the streams received from the source, not the rows the DAO reports as
        // written.
        return streams.size
    }

    /**
     * Returns false when storage ids cannot be resolved or when there is nothing to do; otherwise
     * it returns what GroupIcons.applyStored returns.
     */
    suspend fun ensureGroupIcons(playlistId: String?, prune: Boolean = false): Boolean {
        val settings = settingsRepository.load()
        // A null playlistId falls back to the account used last.
        val activeId = playlistId ?: settings.lastPlaylistId
        val (storageKey, libraryId) = GroupIcons.storageIds(settings, activeId, "live") ?: return false
        // Categories with negative ids are left out of the icon check and the update.
        val cats = dao.listCategories(libraryId).filter { it.category_id >= 0L }
        // A stored icon needs work when it is missing, an automatic fallback, or a flag
        // for a group whose name already maps to an icon.
        val hasCompleteStoredIconSet = cats.all { category ->
            val storedValue = GroupIcons.lookup(settings.groupIcons, "live", storageKey, libraryId, category.category_id)
                ?.takeIf { !GroupIcons.isAutomaticFallback("live", it) }
            // For example, a stored flag emoji on a group whose name already maps to an icon
            // counts as incomplete, so applyStored runs again.
            val canonicalNeedsUpgrade = storedValue != null &&
                GroupIcons.iconFromGroupName(category.category_name) != null && GroupIcons.isFlagEmoji(storedValue)
            storedValue != null && !canonicalNeedsUpgrade
        }
        // With an empty category list, all() is true, so nothing happens unless prune is
        // requested.
        if (!prune && hasCompleteStoredIconSet) return false

        // Streams without a category are grouped under Long.MIN_VALUE.
        val streamsByCategory = dao.listStreamEpgIds(libraryId)
            .groupBy { it.category_id ?: Long.MIN_VALUE }
        // When no playlist id is known, the storage key is passed in its place.
        return GroupIcons.applyStored(
            settingsRepository = settingsRepository,
            catalogue = "live",
            playlistId = activeId ?: storageKey,
            libraryId = libraryId,
            groups = cats.map { category ->
                GroupIcons.CatalogueGroup(
                    categoryId = category.category_id,
                    categoryName = category.category_name,
                    epgChannelIds = streamsByCategory[category.category_id]?.map { it.epg_channel_id }.orEmpty()
                )
            },
            prune = prune
        )
    }

    /**
     * The playlist id is mapped to a library id through SettingsNormalizer.resolveLibraryId on
     * each call.
     */
    suspend fun listCategories(playlistId: String?): List<LiveCategoryEntity> =
        withContext(Dispatchers.IO) {
            val settings = settingsRepository.load()
            dao.listCategories(SettingsNormalizer.resolveLibraryId(settings, playlistId))
        }

    suspend fun listStreams(playlistId: String?, categoryId: Long?): List<LiveStreamEntity> =
        withContext(Dispatchers.IO) {
            val settings = settingsRepository.load()
            // A null category is sent to the DAO as -1; what -1 selects is decided by the DAO
            // query.
            dao.listStreams(SettingsNormalizer.resolveLibraryId(settings, playlistId), categoryId ?: -1L)
        }

    suspend fun listStreamsByLibrary(libraryId: String, categoryId: Long?): List<LiveStreamEntity> =
        withContext(Dispatchers.IO) {
            dao.listStreams(libraryId, categoryId ?: -1L)
        }

    /**
     * Returns null when no account matches; otherwise it looks up the stream under the account's
     * endpoint id.
     */
    suspend fun getStream(playlistId: String?, streamId: Long): LiveStreamEntity? = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        val (endpoint, _) = SettingsNormalizer.findAccount(settings, playlistId) ?: return@withContext null
        dao.getStream(endpoint.id, streamId)
    }

    suspend fun getStreamByLibrary(libraryId: String, streamId: Long): LiveStreamEntity? =
        withContext(Dispatchers.IO) { dao.getStream(libraryId, streamId) }

    /**
     * Each key is a pair of library id and stream id.
     */
    suspend fun getStreamsByLibrary(keys: List<Pair<String, Long>>): List<LiveStreamEntity> =
        withContext(Dispatchers.IO) { GetStreamsByLibraryBlock(keys, this@LiveRepository).loadStreams() }

    suspend fun findFailoverSources(
        current: LiveStreamEntity,
        settings: AppSettings
    ): List<FailoverSource> = withContext(Dispatchers.IO) {
        FindFailoverSourcesBlock(settings, current, this@LiveRepository).findSources()
    }

    /**
     * Each branch gets the URL in its own way. M3U returns the stored direct URL and fails if it
     * is null or blank. Stalker sends the stored command to the portal to obtain a URL. Xtream
     * rebuilds a DTO from the row and builds the URL from the portal config and saved server info.
     */
    suspend fun resolvePlayUrl(playlistId: String?, streamId: Long): String = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId) ?: error("No account")
        val entity = dao.getStream(endpoint.id, streamId) ?: error("Channel not found")
        when (PlaylistType.fromStorageId(endpoint.type)) {
            PlaylistType.M3U -> entity.direct_source?.takeIf { it.isNotBlank() }
                ?: error("This channel has no playable URL.")
            PlaylistType.STALKER -> stalkerApiFor(settings).resolveStreamUrl(
                endpoint.portalUrl,
                endpoint.macAddress,
                entity.direct_source ?: error("This channel has no Stalker command."),
                streamId
            )
            else -> {
                val dto = LiveStreamDto(
                    streamId = entity.stream_id,
                    name = entity.name,
                    icon = entity.stream_icon,
                    categoryId = entity.category_id,
                    epgChannelId = entity.epg_channel_id,
                    containerExtension = entity.container_extension,
                    directSource = entity.direct_source,
                    tvArchive = entity.tv_archive,
                    tvArchiveDuration = entity.tv_archive_duration,
                    rawJson = entity.raw_json,
                    sortOrder = entity.sort_order
                )
                StreamUrlBuilder.buildLiveUrl(
                    cfg = XtreamApi.portalConfig(endpoint, playlist),
                    server = settings.playlistServerInfo[playlist.id],
                    stream = dto
                )
            }
        }
    }

    /**
     * The Xtream catch-up builder is used for every playlist type. The start and end times are
     * passed through unchanged, and errors are thrown instead of being wrapped in a Result.
     */
    suspend fun resolveCatchupUrl(
        playlistId: String?,
        streamId: Long,
        startUtc: Long,
        endUtc: Long
    ): String = withContext(Dispatchers.IO) {
        val settings = settingsRepository.load()
        val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId) ?: error("No account")
        val entity = dao.getStream(endpoint.id, streamId) ?: error("Channel not found")
        XtreamCatchup.buildCatchupStreamUrl(
            endpoint = endpoint,
            playlist = playlist,
            server = settings.playlistServerInfo[playlist.id],
            stream = CatchupStream(
                entity.stream_id,
                entity.direct_source,
                entity.tv_archive,
                entity.tv_archive_duration
            ),
            startUtc = startUtc,
            endUtc = endUtc
        )
    }

}
