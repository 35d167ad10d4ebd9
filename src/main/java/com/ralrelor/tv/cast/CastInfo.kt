package com.ralrelor.tv.cast

/**
 * Snapshot of what is currently being cast.
 */
internal data class CastInfo(
    /** Title of the cast media, may be null. */
    val title: String?,
    val isPlaying: Boolean,
)
