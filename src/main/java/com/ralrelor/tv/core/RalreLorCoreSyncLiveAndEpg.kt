/*
 * Syncs live channels for a playlist and, only if that succeeds, syncs its VOD catalogue, packing
 * results and error messages into one SyncLiveAndEpgResult. A live failure returns early carrying
 * only its message. Otherwise the playlist type, read from stored settings, decides which VOD
 * calls run.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.settings.PlaylistType
import com.ralrelor.tv.core.settings.SettingsNormalizer

internal suspend fun RalreLorCore.syncLiveAndEpgResult(playlistId: String?): SyncLiveAndEpgResult {
    val liveResult = liveRepository.syncLive(playlistId)
    if (liveResult.isFailure) {
        return SyncLiveAndEpgResult(
            null,
            liveResult.exceptionOrNull()?.message,
            emptyList(),
            null,
            null,
            null,
            null,
        )
    }
    // Any failure while loading settings or resolving the type falls back to XTREAM.
    val playlistType = runCatching {
        val settings = settingsRepository.load()
        val ep = SettingsNormalizer.findAccount(settings, playlistId)?.first
        PlaylistType.fromStorageId(ep?.type)
    }.getOrDefault(PlaylistType.XTREAM)
    val (moviesResult, seriesResult) = when (playlistType) {
        PlaylistType.XTREAM ->
            vodRepository.syncMovies(playlistId) to vodRepository.syncSeries(playlistId)
        PlaylistType.STALKER ->
            vodRepository.syncStalkerVodCatalogue(playlistId)
                .let { r -> r.map { it.first } to r.map { it.second } }
        // M3U playlists have no VOD sync, so the movie and series fields stay null.
        PlaylistType.M3U -> null to null
    }
    return SyncLiveAndEpgResult(
        liveResult.getOrNull(),
        null,
        emptyList(),
        moviesResult?.getOrNull(),
        moviesResult?.exceptionOrNull()?.message,
        seriesResult?.getOrNull(),
        seriesResult?.exceptionOrNull()?.message,
    )
}
