package com.ralrelor.tv.ui.phone

/**
 * State for a player overlay that plays *local* media (a downloaded file path
 * or a document URI) instead of a streaming source, as a plain uri+title.
 * [downloadId] links back to the download row; null for ad-hoc URIs that
 * aren't owned downloads.
 */
internal data class LocalPlayback(
    val uri: String,
    val title: String,
    val downloadId: String? = null,
    /** Original source file path of the download. */
    val downloadPath: String? = null,
    /** True when [uri] points at a TS-recorded file. */
    val resumeIsTs: Boolean = false,
    /** Absolute start position in ms; 0 means start from the beginning. */
    val resumeStartMs: Long = 0L,
    /** Fractional start position (0f..1f). */
    val resumeStartFraction: Float = 0f,
    /** `true` when this playback comes from the cloud path. */
    val isCloud: Boolean = false,
    /** Current cloud file size in bytes; 0 when there is none. */
    val cloudSizeBytes: Long = 0L,
)
