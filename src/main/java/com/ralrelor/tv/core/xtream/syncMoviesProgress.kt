/*
 * Syncs one playlist's movie library and returns, wrapped in a Result, how many items it saved.
 * Stalker playlists go through syncStalkerVod. Other playlists fetch categories and streams from
 * the portal, replace the stored library under one key built from the account and entry ids, and
 * then assign category icons. Any thrown exception becomes a failed Result.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.VodCategoryEntity
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.vod.VodMetadataParser

suspend fun VodRepository.syncMoviesProgress(
    playlistId: String,
): Result<Int> = runCatching {
    val (account, entry) = requireAccount(playlistId)
    if (PlaylistType.fromStorageId(account.type) == PlaylistType.STALKER) {
        // Only the first element of the Stalker sync's pair is reported, converted to Int.
        syncStalkerVod(account, entry.id).first.toInt()
    } else {
        val portal = live.normalizePortalBase(account.portalUrl)
        val categories = vod.fetchVodCategories(
            portal,
            entry.username,
            entry.password,
        )
        val streams = vod.fetchVodStreams(portal, entry.username, entry.password)
        val libraryId = SettingsNormalizer.vodLibraryKey(
            account.id,
            entry.id,
        )
        live.progressReporter?.update(SyncProgress(SyncPhase.Saving, "movies", 100))
        dao.replaceMovieLibrary(
            libraryId,
            categories.map { c ->
                VodCategoryEntity(libraryId, c.categoryId, c.name, c.sortOrder)
            },
            streams.map { s ->
                val meta = VodMetadataParser.parse(s.rawJson)
                // The release day and rating come from parsing each stream's raw JSON.
                VodStreamEntity(
                    libraryId,
                    s.streamId,
                    s.name,
                    s.icon,
                    s.categoryId,
                    s.containerExtension,
                    s.directSource,
                    s.rawJson,
                    s.sortOrder,
                    meta.releaseEpochDay,
                    meta.rating,
                )
            },
        )
        assignVodIcons(
            "movie",
            entry.id,
            libraryId,
            categories.map { it.categoryId to it.name },
            true,
        )
        // The count is the number of fetched streams, not the number of rows the DAO reports
        // written.
        streams.size
    }
}
