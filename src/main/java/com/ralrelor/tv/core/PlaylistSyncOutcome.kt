/*
 * Records one playlist's sync result and error message, both nullable.
 */
package com.ralrelor.tv.core

data class PlaylistSyncOutcome(
    val playlistId: String,
    val result: SyncLiveAndEpgResult?,
    val error: String?,
)
