/*
 * Serializable snapshot of playback position and duration for one canonicalId.
 */
package com.ralrelor.tv.core.mediaserver

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class MediaItemProgress(
    val canonicalId: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAtUtc: Long = 0L,
)
