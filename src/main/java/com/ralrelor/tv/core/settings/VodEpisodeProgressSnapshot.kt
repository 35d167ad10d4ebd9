/*
 * Holds one episode's playback position, duration, viewed flag and update time as a serializable
 * record.
 */
package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input with missing keys.
 */
@Serializable
data class VodEpisodeProgressSnapshot(
    val episodeId: Long = 0L,
    val seriesId: Long = 0L,
    val libraryId: String = "",
    val playlistId: String = "",
    val positionSeconds: Long = 0L,
    val durationSeconds: Long? = null,
    val viewed: Boolean = false,
    val updatedAtUtc: Long = 0L
)
