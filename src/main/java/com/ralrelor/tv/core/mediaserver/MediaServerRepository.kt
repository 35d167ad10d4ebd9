/*
 * Keeps media-server connections, favourites and playback progress in app settings, and mirrors
 * remote library listings into a local database cache. Connecting or finishing a Plex link first
 * merges the discovered connections into settings and then refreshes them, so each refresh can
 * find its connection by id. Refreshing fetches every enabled movie or series library through the
 * client and replaces that library's cached rows. Browsing reads from the cache and falls back to
 * a live fetch that refills it, while search only reads the cache.
 */
package com.ralrelor.tv.core.mediaserver

import com.ralrelor.tv.core.data.db.MediaServerDao
import com.ralrelor.tv.core.data.db.MediaServerItemEntity
import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.SettingsRepository

class MediaServerRepository(
    private val settingsRepository: SettingsRepository,
    private val dao: MediaServerDao,
    private val client: MediaServerClient = MediaServerClient(),
) {
    /**
     * Settings are reloaded and normalized on every call, so lookups by id in refresh, episodes
     * and playback see the latest saved connections.
     */
    suspend fun connections(): List<MediaServerConnection> {
        val settings = settingsRepository.load()
        return MediaServerSettings.normalize(settings.mediaServers)
    }

    suspend fun browse(itemKind: String): List<MediaBrowseProvider> {
        val settings = settingsRepository.load()
        return MediaServerSettings.browse(
            connections = settings.mediaServers,
            favourites = settings.mediaFavourites,
            itemKind = itemKind,
        )
    }

    /**
     * Saving must come before the refresh: refreshConnection looks the id up in settings and
     * returns without doing anything if the connection is not stored yet.
     */
    suspend fun connect(provider: String, serverUrl: String, username: String, password: String, apiKey: String) {
        val connected = client.connect(provider, serverUrl, username, password, apiKey)
        saveDiscovered(listOf(connected))
        refreshConnection(connected.id)
    }

    suspend fun beginPlexLink(): PlexPin = client.beginPlexLink()

    /**
     * A null result from finishPlexLink means the PIN is not linked yet, so false is returned and
     * nothing is saved.
     */
    suspend fun pollPlexLink(pin: PlexPin): Boolean {
        val connections = client.finishPlexLink(pin.id, pin.deviceId) ?: return false
        saveDiscovered(connections)
        connections.forEach { refreshConnection(it.id) }
        return true
    }

    /**
     * Removes the settings entry first, then drops every cached row for that connection.
     */
    suspend fun remove(connectionId: String) {
        settingsRepository.patch {
            it.copy(mediaServers = it.mediaServers.filterNot { connection -> connection.id == connectionId })
        }
        dao.deleteConnection(connectionId)
    }

    /**
     * Only the settings flag changes; cached rows for a disabled library stay until they are
     * overwritten or the connection is removed. Unknown ids leave settings unchanged.
     */
    suspend fun setLibraryEnabled(connectionId: String, libraryId: String, enabled: Boolean) {
        settingsRepository.patch {
            it.copy(
                mediaServers = it.mediaServers.map { connection ->
                    if (connection.id != connectionId) {
                        connection
                    } else {
                        connection.copy(
                            libraries = connection.libraries.map { library ->
                                if (library.id == libraryId) library.copy(enabled = enabled) else library
                            },
                        )
                    }
                },
            )
        }
    }

    /**
     * Unknown ids return quietly. Only enabled libraries of kind "movies" or "series" are loaded,
     * and "movies" maps to item kind "movie". Each library's cache is replaced in turn, so a
     * failing load stops the remaining libraries.
     */
    suspend fun refreshConnection(connectionId: String) {
        val connection = connections().firstOrNull { it.id == connectionId } ?: return
        connection.libraries.filter { it.enabled && (it.kind == "movies" || it.kind == "series") }.forEach { library ->
            val kind = if (library.kind == "series") "series" else "movie"
            cache(connection, library.id, kind, client.loadLibrary(connection, library.id, kind))
        }
    }

    suspend fun items(connectionId: String, libraryId: String, itemKind: String, query: String = ""): List<MediaCatalogItem> {
        val settings = settingsRepository.load()
        // Favourites are a virtual library served from settings rather than the cache.
        if (libraryId == "__favourites__") {
            return settings.mediaFavourites
                .filter { it.connectionId == connectionId && it.kind == itemKind && (query.isBlank() || it.name.contains(query, ignoreCase = true)) }
                .map { MediaCatalogItem(it.remoteId, it.name, posterUrl = it.posterUrl, kind = it.kind, parentRemoteId = "") }
        }
        // This reads the raw stored list, not the normalized list from connections().
        val connection = settings.mediaServers.firstOrNull { it.id == connectionId } ?: throw MediaServerException("That server is no longer connected.")
        val normalizedQuery = query.trim()
        // The cache query is filtered by the trimmed query and capped at 500 rows.
        val cached = dao.list(connectionId, libraryId, itemKind, normalizedQuery, 500)
        // An empty result also triggers a live fetch when a query simply matches nothing. For
        // example, "zzz" reloads and re-caches the whole library, then filters it in memory to an
        // empty list.
        if (cached.isNotEmpty()) return cached.map(::toItem)
        val live = client.loadLibrary(connection, libraryId, itemKind)
        cache(connection, libraryId, itemKind, live)
        // The live list is returned without the 500-row cap that applies to cached reads.
        return if (normalizedQuery.isEmpty()) live else live.filter { it.name.contains(normalizedQuery, ignoreCase = true) }
    }

    /**
     * Episodes are always fetched live and are never cached.
     */
    suspend fun episodes(connectionId: String, seriesId: String): List<MediaCatalogItem> =
        client.loadEpisodes(connections().firstOrNull { it.id == connectionId } ?: throw MediaServerException("That server is no longer connected."), seriesId)

    suspend fun playback(connectionId: String, remoteId: String): MediaPlayback {
        val connection = connections().firstOrNull { it.id == connectionId } ?: throw MediaServerException("That server is no longer connected.")
        // A playback whose initialUrl is blank is treated as having no stream.
        return client.playback(connection, remoteId).takeIf { it.initialUrl.isNotBlank() }
            ?: throw MediaServerException("This title has no playable stream.")
    }

    suspend fun search(itemKind: String, query: String): List<MediaCatalogItem> {
        val trimmed = query.trim()
        // Queries shorter than two characters after trimming give no results, so " a " returns an
        // empty list. Matches come only from the cache, across all connections, capped at 100.
        if (trimmed.length < 2) return emptyList()
        return dao.search(itemKind, trimmed, 100).map(::toItem)
    }

    suspend fun toggleFavourite(item: MediaFavourite) {
        settingsRepository.patch {
            it.copy(mediaFavourites = MediaServerSettings.toggleFavourite(it.mediaFavourites, item))
        }
    }

    suspend fun saveProgress(progress: MediaItemProgress) {
        settingsRepository.patch {
            it.copy(mediaItemProgress = MediaServerSettings.upsertProgress(it.mediaItemProgress, progress))
        }
    }

    /**
     * If two progress entries share a canonicalId, associateBy keeps the later one.
     */
    fun progressMap(settings: AppSettings): Map<String, MediaItemProgress> =
        settings.mediaItemProgress.associateBy { it.canonicalId }

    private suspend fun saveDiscovered(discovered: List<MediaServerConnection>) {
        settingsRepository.patch {
            it.copy(mediaServers = MediaServerSettings.mergeDiscovered(it.mediaServers, discovered))
        }
    }

    /**
     * Replaces one library's rows for a kind with the given list. Each row's sort_index keeps the
     * position the client returned.
     */
    private suspend fun cache(
        connection: MediaServerConnection,
        libraryId: String,
        kind: String,
        items: List<MediaCatalogItem>,
    ) {
        // Deleting before inserting means titles missing from the new list disappear from the
        // cache.
        dao.deleteKind(connection.id, libraryId, kind)
        dao.insertAll(
            items.mapIndexed { index, item ->
                MediaServerItemEntity(
                    canonical_id = MediaServerSettings.canonicalId(
                        connection.provider,
                        connection.id,
                        libraryId,
                        item.remoteId,
                    ),
                    connection_id = connection.id,
                    library_id = libraryId,
                    kind = kind,
                    provider = connection.provider,
                    remote_id = item.remoteId,
                    parent_remote_id = item.parentRemoteId,
                    name = item.name,
                    overview = item.overview,
                    year = item.year,
                    poster_url = item.posterUrl,
                    container = item.container,
                    sort_index = index,
                    rating = item.rating,
                )
            },
        )
    }

    /**
     * The canonical id and connection fields are dropped, because MediaCatalogItem carries only
     * the display and remote fields.
     */
    private fun toItem(entity: MediaServerItemEntity) = MediaCatalogItem(
        remoteId = entity.remote_id,
        name = entity.name,
        overview = entity.overview,
        year = entity.year,
        posterUrl = entity.poster_url,
        kind = entity.kind,
        parentRemoteId = entity.parent_remote_id,
        container = entity.container,
        rating = entity.rating,
    )
}
