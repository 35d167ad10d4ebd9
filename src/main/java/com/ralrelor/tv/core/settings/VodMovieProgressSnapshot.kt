/*
 * Serializable record of one movie's playback progress, keyed by playlist, library and stream ID,
 * with a default for every field so any of them may be absent.
 */
package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class VodMovieProgressSnapshot(
    val streamId: Long = 0,
    val libraryId: String = "",
    val playlistId: String = "",
    val positionSeconds: Long = 0,
    val durationSeconds: Long? = null,
    val viewed: Boolean = false,
    val updatedAtUtc: Long = 0,
)
