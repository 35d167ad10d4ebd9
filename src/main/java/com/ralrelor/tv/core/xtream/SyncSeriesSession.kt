/*
 * Syncs the series library for one playlist and returns the series count, with any thrown failure
 * captured in the Result. Stalker playlists are handed to syncStalkerVod. Other playlists fetch
 * categories and series from the normalized portal and replace the stored library under one key.
 * Icons are then assigned from the fetched categories.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.SeriesCategoryEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsNormalizer
import com.ralrelor.tv.core.vod.VodMetadataParser

internal suspend fun VodRepository.syncSeriesSession(playlistId: String): Result<Int> = runCatching {
    val (endpoint, account) = requireAccount(playlistId)
    // Stalker playlists report only the second element of syncStalkerVod's pair as their count.
    if (PlaylistType.fromStorageId(endpoint.type) == PlaylistType.STALKER) {
        syncStalkerVod(endpoint, account.id).second
    } else {
        val portalBase = live.normalizePortalBase(endpoint.portalUrl)
        val categories = vod.fetchSeriesCategories(portalBase, account.username, account.password)
        val series = vod.fetchSeriesList(portalBase, account.username, account.password)
        // Every category and item row is tagged with this key, so the replace works on this
        // endpoint and account's library.
        val libraryKey = SettingsNormalizer.vodLibraryKey(endpoint.id, account.id)
        live.progressReporter?.update(SyncProgress(SyncPhase.Saving, "series", 100))
        dao.replaceSeriesLibrary(
            libraryKey,
            categories.map {
                SeriesCategoryEntity(
                    library_id = libraryKey,
                    category_id = it.categoryId,
                    category_name = it.name,
                    sort_order = it.sortOrder,
                )
            },
            series.map {
                // Release day and rating are parsed from each item's raw JSON, not from the DTO
                // fields.
                val metadata = VodMetadataParser.parse(it.rawJson)
                SeriesItemEntity(
                    library_id = libraryKey,
                    series_id = it.seriesId,
                    name = it.name,
                    cover = it.cover,
                    category_id = it.categoryId,
                    plot = it.plot,
                    raw_json = it.rawJson,
                    sort_order = it.sortOrder,
                    release_epoch_day = metadata.releaseEpochDay,
                    rating = metadata.rating,
                )
            },
        )
        // Icons are assigned after the replace from the fetched category id and name pairs, with
        // pruning enabled.
        assignVodIcons("series", account.id, libraryKey, categories.map { it.categoryId to it.name }, prune = true)
        series.size
    }
}
