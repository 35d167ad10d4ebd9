/*
 * Calling the instance runs the repository's live sync for the bound playlist, returning its
 * Result.
 */
package com.ralrelor.tv.core.xtream

internal class SyncLiveSession(
    private val repository: LiveRepository,
    private val playlistId: String,
) {
    suspend operator fun invoke(): Result<Int> = repository.runSyncLive(playlistId)
}
