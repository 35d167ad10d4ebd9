/*
 * Syncs movie and series catalogues from Xtream or Stalker portals into the local VOD tables, then
 * serves paged lists, counts, single rows and play URLs from those rows. Each sync resolves the
 * endpoint and playlist through requireAccount and branches on the endpoint type. It maps the
 * fetched records to entities, with release day and rating parsed from their raw JSON, writes them
 * through the dao under one library id, and then applies stored group icons. Reads find their
 * library through libraryIdFor, which prefers the per-playlist key but can fall back to the
 * endpoint id. The progress reporter on the live API is shared by every sync step.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.playlist.StalkerApi
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.GroupIcons
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.settings.SettingsRepository
import com.ralrelor.tv.core.settings.XtreamEndpointEntry
import com.ralrelor.tv.core.settings.XtreamPlaylistEntry
import com.ralrelor.tv.core.vod.VodMetadataParser
import com.ralrelor.tv.core.vod.VodSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Xtream VOD API defaults to one built on the same live API instance, so both report through
 * one progress reporter.
 */
class VodRepository(
    private val db: RalreLorDatabase,
    private val settingsRepository: SettingsRepository,
    internal val live: XtreamApi = XtreamApi(),
    internal val vod: XtreamVodApi = XtreamVodApi(live),
) {
    /**
     * Every read and write in this class goes through this dao, keyed by a library id string.
     */
    internal val dao = db.vodDao()

    /**
     * Returns the number of movies fetched, with any failure caught into the Result. For a Stalker
     * endpoint this also rewrites the series library, because syncStalkerVod writes both and only
     * its first count is returned.
     */
    suspend fun syncMovies(playlistId: String?): Result<Int> = withContext(Dispatchers.IO) {
        withProgressSession {
            runCatching {
                val (endpoint, playlist) = requireAccount(playlistId)
                if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER) {
                    syncStalkerVod(endpoint, playlist.id).first
                } else {
                    val portal = live.normalizePortalBase(endpoint.portalUrl)
                    val categories = vod.fetchVodCategories(portal, playlist.username, playlist.password)
                    val movies = vod.fetchVodStreams(portal, playlist.username, playlist.password)
                    // The library id is derived from the endpoint id and the playlist id, so two
                    // playlists on one endpoint keep separate rows.
                    val libraryId = SettingsNormalizer.vodLibraryKey(endpoint.id, playlist.id)
                    // The Saving update at 100 is sent only after both fetches have returned, just
                    // before the database write.
                    live.progressReporter?.update(SyncProgress(SyncPhase.Saving, "movies", 100))
                    // The full category and stream lists are passed in a single call for this
                    // library id.
                    dao.replaceMovieLibrary(
                        libraryId,
                        categories.map {
                            VodCategoryEntity(libraryId, it.categoryId, it.name, it.sortOrder)
                        },
                        movies.map {
                            // Release day and rating are parsed from each item's raw JSON and
                            // stored in their own columns next to the JSON.
                            val metadata = VodMetadataParser.parse(it.rawJson)
                            VodStreamEntity(
                                libraryId, it.streamId, it.name, it.icon, it.categoryId,
                                it.containerExtension, it.directSource, it.rawJson, it.sortOrder,
                                metadata.releaseEpochDay, metadata.rating,
                            )
                        },
                    )
                    // Pruning is on here because the category list just written is the complete
                    // set for this library.
                    assignVodIcons("movie", playlist.id, libraryId, categories.map { it.categoryId to it.name }, prune = true)
                    // The count is the number of streams, not the number of categories.
                    movies.size
                }
            }
        }
    }

    /**
     * Same flow as syncMovies, using the series endpoints and tables. On a Stalker endpoint the
     * movie library is rewritten as well, and only the series count is returned.
     */
    suspend fun syncSeries(playlistId: String?): Result<Int> = withContext(Dispatchers.IO) {
        withProgressSession {
            runCatching {
                val (endpoint, playlist) = requireAccount(playlistId)
                if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER) {
                    syncStalkerVod(endpoint, playlist.id).second
                } else {
                    val portal = live.normalizePortalBase(endpoint.portalUrl)
                    val categories = vod.fetchSeriesCategories(portal, playlist.username, playlist.password)
                    val series = vod.fetchSeriesList(portal, playlist.username, playlist.password)
                    val libraryId = SettingsNormalizer.vodLibraryKey(endpoint.id, playlist.id)
                    live.progressReporter?.update(SyncProgress(SyncPhase.Saving, "series", 100))
                    dao.replaceSeriesLibrary(
                        libraryId,
                        categories.map {
                            SeriesCategoryEntity(libraryId, it.categoryId, it.name, it.sortOrder)
                        },
                        series.map {
                            val metadata = VodMetadataParser.parse(it.rawJson)
                            SeriesItemEntity(
                                libraryId, it.seriesId, it.name, it.cover, it.categoryId,
                                it.plot, it.rawJson, it.sortOrder,
                                metadata.releaseEpochDay, metadata.rating,
                            )
                        },
                    )
                    assignVodIcons("series", playlist.id, libraryId, categories.map { it.categoryId to it.name }, prune = true)
                    series.size
                }
            }
        }
    }

    /** Runs [block] inside a progress session when a progress reporter is attached. */
    private suspend inline fun <T> withProgressSession(crossinline block: suspend () -> T): T {
        // With no reporter attached, the block runs directly and no session is opened.
        val reporter = live.progressReporter ?: return block()
        return reporter.withSession { block() }
    }

    /** Syncs the whole Stalker VOD catalogue, movies and series together. */
    suspend fun syncStalkerVodCatalogue(playlistId: String?): Result<Pair<Int, Int>> = withContext(Dispatchers.IO) {
        // The session wraps runCatching, so a failure is turned into a Result inside the session
        // and the session still ends normally.
        withProgressSession {
            runCatching {
                val (endpoint, playlist) = requireAccount(playlistId)
                syncStalkerVod(endpoint, playlist.id)
            }
        }
    }

    /**
     * Has no runCatching of its own, so fetch or dao errors reach the caller. The public sync
     * methods wrap it. One fetch supplies both libraries, and the same category list is written to
     * the movie and series category tables.
     */
    internal suspend fun syncStalkerVod(
        endpoint: XtreamEndpointEntry,
        playlistId: String,
    ): Pair<Int, Int> {
        // Settings are loaded only to choose the user agent for the Stalker client.
        val settings = settingsRepository.load()
        val catalogue = stalkerApiFor(settings).fetchVod(endpoint.portalUrl, endpoint.macAddress)
        val libraryId = SettingsNormalizer.vodLibraryKey(endpoint.id, playlistId)
        // Movies are saved before series, and each step first sends its own Saving update.
        live.progressReporter?.update(SyncProgress(SyncPhase.Saving, "movies", 100))
        dao.replaceMovieLibrary(
            libraryId,
            catalogue.categories.map {
                VodCategoryEntity(libraryId, it.categoryId, it.name, it.sortOrder)
            },
            catalogue.movies.map {
                val metadata = VodMetadataParser.parse(it.rawJson)
                VodStreamEntity(
                    libraryId, it.streamId, it.name, it.icon, it.categoryId,
                    it.containerExtension, it.directSource, it.rawJson, it.sortOrder,
                    metadata.releaseEpochDay, metadata.rating,
                )
            },
        )
        live.progressReporter?.update(SyncProgress(SyncPhase.Saving, "series", 100))
        dao.replaceSeriesLibrary(
            libraryId,
            catalogue.categories.map {
                SeriesCategoryEntity(libraryId, it.categoryId, it.name, it.sortOrder)
            },
            catalogue.series.map {
                val metadata = VodMetadataParser.parse(it.rawJson)
                SeriesItemEntity(
                    libraryId, it.seriesId, it.name, it.cover, it.categoryId,
                    it.plot, it.rawJson, it.sortOrder,
                    metadata.releaseEpochDay, metadata.rating,
                )
            },
        )
        // Icons are applied to both scopes with the same category list, because the Stalker
        // catalogue has one set of categories.
        assignVodIcons(
            "movie",
            playlistId,
            libraryId,
            catalogue.categories.map { it.categoryId to it.name },
            prune = true,
        )
        assignVodIcons(
            "series",
            playlistId,
            libraryId,
            catalogue.categories.map { it.categoryId to it.name },
            prune = true,
        )
        // The first value is the movie count and the second is the series count. syncMovies and
        // syncSeries each pick one of them.
        return catalogue.movies.size to catalogue.series.size
    }

    /**
     * Converts id and name pairs into CatalogueGroup values and hands off to
     * GroupIcons.applyStored, which reads and writes settings through the repository.
     */
    internal suspend fun assignVodIcons(
        scope: String,
        playlistId: String,
        libraryId: String,
        categories: List<Pair<Long, String>>,
        prune: Boolean,
    ) {
        GroupIcons.applyStored(
            settingsRepository,
            scope,
            playlistId,
            libraryId,
            categories.map { (id, name) -> GroupIcons.CatalogueGroup(id, name) },
            prune,
        )
    }

    /**
     * Returns false when the storage ids cannot be resolved, when the scope is neither "movie" nor
     * "series", or when pruning is off and no category needs an icon. Otherwise it returns
     * whatever applyStored reports.
     */
    suspend fun ensureGroupIcons(
        scope: String,
        playlistId: String?,
        prune: Boolean = false,
    ): Boolean {
        val settings = settingsRepository.load()
        // A null playlist id falls back to the last playlist recorded in settings.
        val resolvedPlaylistId = playlistId ?: settings.lastPlaylistId
        // The pair's first value is used as the playlist id and its second value as the library id
        // for the dao queries below.
        val identifiers = GroupIcons.storageIds(settings, resolvedPlaylistId, scope) ?: return false
        // Categories with negative ids are skipped, so they never count toward needing icons and
        // are never passed on.
        val categories = when (scope) {
            "movie" -> dao.listMovieCategories(identifiers.second)
                .filter { it.category_id >= 0L }
                .map { it.category_id to it.category_name }
            "series" -> dao.listSeriesCategories(identifiers.second)
                .filter { it.category_id >= 0L }
                .map { it.category_id to it.category_name }
            else -> return false
        }
        // A category needs an automatic icon if it has no stored icon, if its stored icon is the
        // automatic fallback, or if its name maps to an icon while a flag emoji is stored. For
        // example, a name that maps to an icon but has a flag stored makes this true.
        val needsAutomaticIcons = categories.any { (id, name) ->
            val stored = GroupIcons.lookup(
                settings.groupIcons,
                scope,
                identifiers.first,
                identifiers.second,
                id,
            )
            stored == null ||
                GroupIcons.isAutomaticFallback(scope, stored) ||
                (
                    GroupIcons.iconFromGroupName(name) != null &&
                        GroupIcons.isFlagEmoji(stored)
                    )
        }
        // With pruning requested, applyStored still runs even when every category already has an
        // acceptable icon.
        if (!prune && !needsAutomaticIcons) return false
        // A null resolved playlist id is replaced with the id from storageIds.
        val assigned = GroupIcons.applyStored(
            settingsRepository,
            scope,
            resolvedPlaylistId ?: identifiers.first,
            identifiers.second,
            categories.map { (id, name) -> GroupIcons.CatalogueGroup(id, name) },
            prune = prune,
        )
        return assigned
    }

    /**
     * A blank user agent setting uses the StalkerApi defaults instead of passing an empty string.
     */
    private fun stalkerApiFor(settings: AppSettings): StalkerApi {
        val userAgent = settings.xtreamUserAgent
        return if (userAgent.isBlank()) StalkerApi() else StalkerApi(userAgent = userAgent)
    }

    suspend fun listMovieCategories(playlistId: String?): List<VodCategoryEntity> =
        withContext(Dispatchers.IO) { dao.listMovieCategories(libraryIdFor(playlistId)) }

    suspend fun listMovies(
        playlistId: String?,
        categoryId: Long?,
        search: String,
        page: Int,
        pageSize: Int = 60,
        sort: VodSort = VodSort.PROVIDER,
    ): List<VodStreamEntity> =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            // A null category becomes -1 and the search text is trimmed. The offset is page times
            // pageSize, so page 2 with the default 60 asks for 60 rows starting at row 120.
            dao.listMovies(libraryId, categoryId ?: -1L, search.trim(), sort.name, pageSize, page * pageSize)
        }

    suspend fun countMovies(playlistId: String?, categoryId: Long?, search: String): Int =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            // Uses the same category and search filters as listMovies, without paging, so the two
            // stay consistent.
            dao.countMovies(libraryId, categoryId ?: -1L, search.trim())
        }

    suspend fun movieCountsByCategory(playlistId: String?): Map<Long, Int> =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            // Rows with a null category id are dropped, so those movies are missing from the map.
            dao.countMoviesByCategory(libraryId).mapNotNull { row ->
                row.categoryId?.let { id -> id to row.count }
            }.toMap()
        }

    suspend fun seriesCountsByCategory(playlistId: String?): Map<Long, Int> =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            dao.countSeriesByCategory(libraryId).mapNotNull { row ->
                row.categoryId?.let { id -> id to row.count }
            }.toMap()
        }

    suspend fun getMovieByLibrary(libraryId: String, streamId: Long): VodStreamEntity? =
        withContext(Dispatchers.IO) { dao.getMovie(libraryId, streamId) }

    /**
     * Returns null when no account matches, whereas resolveMoviePlayUrl throws in that case.
     */
    suspend fun movieInPlaylist(playlistId: String?, streamId: Long): VodStreamEntity? =
        withContext(Dispatchers.IO) {
            val settings = settingsRepository.load()
            val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId)
                ?: return@withContext null
            getMovieRow(endpoint, playlist.id, streamId)
        }

    suspend fun episodeInPlaylist(playlistId: String?, episodeId: Long): SeriesEpisodeEntity? =
        withContext(Dispatchers.IO) {
            val settings = settingsRepository.load()
            val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId)
                ?: return@withContext null
            getEpisodeRow(endpoint, playlist.id, episodeId)
        }

    /**
     * Keys with no stored row are skipped silently. The results follow the order of the keys, one
     * dao lookup per key.
     */
    suspend fun getMoviesByLibrary(keys: List<Pair<String, Long>>): List<VodStreamEntity> =
        withContext(Dispatchers.IO) {
            keys.mapNotNull { (libraryId, streamId) -> dao.getMovie(libraryId, streamId) }
        }

    /**
     * Throws when no account is configured or when the movie row is missing from both the playlist
     * library and, where allowed, the endpoint library.
     */
    suspend fun resolveMoviePlayUrl(playlistId: String?, streamId: Long): String =
        withContext(Dispatchers.IO) {
            val (endpoint, playlist) = requireAccount(playlistId)
            val row = getMovieRow(endpoint, playlist.id, streamId)
                ?: error("Movie not found")
            val settings = settingsRepository.load()
            if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER) {
                val api = stalkerApiFor(settings)
                // For Stalker rows, direct_source holds the command that the portal turns into a
                // playable URL.
                val cmd = row.direct_source ?: error("This movie has no Stalker command.")
                api.resolveVodUrl(endpoint.portalUrl, endpoint.macAddress, cmd)
            } else {
                // This may be null when no server info has been saved for the playlist. The URL is
                // built from a DTO rebuilt out of the stored row.
                val saved = settings.playlistServerInfo[playlist.id]
                XtreamVodApi.buildVodUrl(
                    portal = XtreamApi.portalConfig(endpoint, playlist),
                    serverInfo = saved,
                    stream = VodStreamDto(
                        streamId = row.stream_id,
                        name = row.name,
                        icon = row.stream_icon,
                        categoryId = row.category_id,
                        containerExtension = row.container_extension,
                        directSource = row.direct_source,
                        rawJson = row.raw_json,
                        sortOrder = row.sort_order,
                    ),
                )
            }
        }

    suspend fun listSeriesCategories(playlistId: String?): List<SeriesCategoryEntity> =
        withContext(Dispatchers.IO) { dao.listSeriesCategories(libraryIdFor(playlistId)) }

    suspend fun listSeries(
        playlistId: String?,
        categoryId: Long?,
        search: String,
        page: Int,
        pageSize: Int = 60,
        sort: VodSort = VodSort.PROVIDER,
    ): List<SeriesItemEntity> =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            dao.listSeries(libraryId, categoryId ?: -1L, search.trim(), sort.name, pageSize, page * pageSize)
        }

    suspend fun countSeries(playlistId: String?, categoryId: Long?, search: String): Int =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            // Same filters as listSeries, without paging.
            dao.countSeries(libraryId, categoryId ?: -1L, search.trim())
        }

    suspend fun getSeries(playlistId: String?, seriesId: Long): SeriesItemEntity? =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            dao.getSeries(libraryId, seriesId)
        }

    suspend fun getSeriesByLibrary(libraryId: String, seriesId: Long): SeriesItemEntity? =
        withContext(Dispatchers.IO) { dao.getSeries(libraryId, seriesId) }

    suspend fun getSeriesByLibrary(keys: List<Pair<String, Long>>): List<SeriesItemEntity> =
        withContext(Dispatchers.IO) {
            keys.mapNotNull { (libraryId, seriesId) -> dao.getSeries(libraryId, seriesId) }
        }

    /**
     * On Stalker endpoints the episodes are always rebuilt from the series raw JSON and written
     * back, and forceRefresh and the cache are ignored. Returns an empty list when the series row
     * is missing.
     */
    suspend fun listEpisodes(
        playlistId: String?,
        seriesId: Long,
        forceRefresh: Boolean = false,
    ): List<SeriesEpisodeEntity> =
        withContext(Dispatchers.IO) {
            val libraryId = libraryIdFor(playlistId)
            val (endpoint, playlist) = requireAccount(playlistId)
            if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER) {
                val series = dao.getSeries(libraryId, seriesId) ?: return@withContext emptyList()
                // For example, series 42 episode 7 gets id 4_200_007. When episode numbers repeat
                // across seasons, the list index is used in place of the episode number. The list
                // index becomes the sort position.
                val rawEpisodes = StalkerApi.seriesEpisodesFromRaw(series.raw_json)
                // True only when no two episodes share an episode number. For example, numbers 1,
                // 2, 1 make this false.
                val numbersUnique = rawEpisodes.map { it.episodeNum }.toSet().size == rawEpisodes.size
                val episodes = rawEpisodes.mapIndexed { index, dto ->
                    SeriesEpisodeEntity(
                        libraryId,
                        seriesId,
                        // Episode id derived from the series id and the episode number, or the
                        // list index when episode numbers repeat.
                        100_000L * seriesId + if (numbersUnique) dto.episodeNum else index,
                        dto.seasonNumber,
                        dto.episodeNum,
                        dto.title,
                        null,
                        dto.directSource,
                        index,
                    )
                }
                // The rebuilt episodes overwrite the stored ones so that getEpisodeRow can find
                // them by the derived id.
                dao.replaceEpisodes(libraryId, seriesId, episodes)
                return@withContext episodes
            }
            // On Xtream endpoints the cached episodes are returned unless a refresh is forced. An
            // empty cache always triggers a fetch.
            if (!forceRefresh) {
                val cached = dao.listEpisodes(libraryId, seriesId)
                if (cached.isNotEmpty()) return@withContext cached
            }
            val portal = live.normalizePortalBase(endpoint.portalUrl)
            // Episode ids come from the provider here, unlike the derived ids on the Stalker path.
            val info = vod.fetchSeriesInfo(portal, playlist.username, playlist.password, seriesId)
            val episodes = info.episodes.mapIndexed { index, dto ->
                SeriesEpisodeEntity(
                    libraryId,
                    seriesId,
                    dto.episodeId,
                    dto.seasonNumber,
                    dto.episodeNum,
                    dto.title,
                    dto.containerExtension,
                    dto.directSource,
                    index,
                )
            }
            // Each episode's list index is kept as its stored position.
            dao.replaceEpisodes(libraryId, seriesId, episodes)
            episodes
        }

    /**
     * Throws when no account or no episode row is found. Stalker resolution also passes the stored
     * episode number along with the command.
     */
    suspend fun resolveEpisodePlayUrl(playlistId: String?, episodeId: Long): String =
        withContext(Dispatchers.IO) {
            val (endpoint, playlist) = requireAccount(playlistId)
            val row = getEpisodeRow(endpoint, playlist.id, episodeId)
                ?: error("Episode not found")
            val settings = settingsRepository.load()
            if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER) {
                val api = stalkerApiFor(settings)
                val cmd = row.direct_source ?: error("This episode has no Stalker command.")
                api.resolveVodUrl(endpoint.portalUrl, endpoint.macAddress, cmd, row.episode_num)
            } else {
                // This may be null when no server info has been saved. The episode URL is built
                // from a DTO rebuilt out of the stored row.
                val saved = settings.playlistServerInfo[playlist.id]
                XtreamVodApi.buildEpisodeUrl(
                    portal = XtreamApi.portalConfig(endpoint, playlist),
                    serverInfo = saved,
                    episode = SeriesEpisodeDto(
                        episodeId = row.episode_id,
                        seasonNumber = row.season_number,
                        episodeNum = row.episode_num,
                        title = row.title,
                        containerExtension = row.container_extension,
                        directSource = row.direct_source,
                    ),
                )
            }
        }

    /**
     * Picks the library key to read from. With no matching account it defers to resolveLibraryId.
     * Otherwise it returns the per-playlist key whenever that key has categories or the endpoint
     * has more than one enabled playlist. It falls back to the bare endpoint id only when rows
     * exist under that id.
     */
    private suspend fun libraryIdFor(playlistId: String?): String {
        val settings = settingsRepository.load()
        val (endpoint, playlist) = SettingsNormalizer.findAccount(settings, playlistId)
            ?: return SettingsNormalizer.resolveLibraryId(settings, playlistId)
        val playlistKey = SettingsNormalizer.vodLibraryKey(endpoint.id, playlist.id)
        if (dao.listMovieCategories(playlistKey).isNotEmpty() ||
            dao.listSeriesCategories(playlistKey).isNotEmpty()) {
            return playlistKey
        }
        // With more than one enabled playlist, rows keyed by the endpoint id alone are never used.
        if (endpoint.playlists.count { it.enabled } > 1) return playlistKey
        // The endpoint id on its own serves as the older library key.
        val legacyKey = endpoint.id
        if (dao.listMovieCategories(legacyKey).isNotEmpty() ||
            dao.listSeriesCategories(legacyKey).isNotEmpty()) {
            return legacyKey
        }
        // For example, with one enabled playlist and no categories under either key, the
        // per-playlist key is returned.
        return playlistKey
    }

    /**
     * Looks up the movie under the per-playlist key first. It retries under the endpoint id only
     * when at most one playlist on the endpoint is enabled, matching the rule in libraryIdFor.
     */
    private suspend fun getMovieRow(
        endpoint: XtreamEndpointEntry,
        playlistId: String,
        streamId: Long,
    ): VodStreamEntity? {
        val playlistKey = SettingsNormalizer.vodLibraryKey(endpoint.id, playlistId)
        dao.getMovie(playlistKey, streamId)?.let { return it }
        if (endpoint.playlists.count { it.enabled } > 1) return null
        return dao.getMovie(endpoint.id, streamId)
    }

    /**
     * Uses the same two-step lookup as getMovieRow, applied to episodes.
     */
    private suspend fun getEpisodeRow(
        endpoint: XtreamEndpointEntry,
        playlistId: String,
        episodeId: Long,
    ): SeriesEpisodeEntity? {
        val playlistKey = SettingsNormalizer.vodLibraryKey(endpoint.id, playlistId)
        dao.getEpisode(playlistKey, episodeId)?.let { return it }
        if (endpoint.playlists.count { it.enabled } > 1) return null
        return dao.getEpisode(endpoint.id, episodeId)
    }

    /**
     * Throws IllegalStateException with a user-facing message when no account matches. Callers
     * either let it escape or catch it in runCatching.
     */
    internal suspend fun requireAccount(playlistId: String?): Pair<XtreamEndpointEntry, XtreamPlaylistEntry> {
        val settings = settingsRepository.load()
        return SettingsNormalizer.findAccount(settings, playlistId)
            ?: error("No Xtream account configured. Configure one under Settings → Playlists.")
    }

}
