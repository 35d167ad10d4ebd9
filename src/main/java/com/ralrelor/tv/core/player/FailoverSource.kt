package com.ralrelor.tv.core.player

/**
 * Another source able to serve the same channel, used for failover.
 */
data class FailoverSource(
    val libraryId: String,
    val playlistId: String,
    val streamId: Long,
    val label: String,
    val streamName: String,
)
