/*
 * Syncs a Stalker playlist's VOD catalogue and returns both of syncStalkerVod's counts in a
 * Result.
 */
package com.ralrelor.tv.core.xtream

internal suspend fun VodRepository.syncStalkerVodCatalogue(playlistId: String): Result<Pair<Int, Int>> = runCatching {
    val (endpoint, account) = requireAccount(playlistId)
    syncStalkerVod(endpoint, account.id)
}
