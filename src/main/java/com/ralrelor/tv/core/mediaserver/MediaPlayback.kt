package com.ralrelor.tv.core.mediaserver

/** Playback URLs for an item. */
data class MediaPlayback(
    /** Direct-stream URL (no transcoding), or null if not available. */
    val directUrl: String?,
    /** Transcoded fallback URL, or null if not applicable. */
    val transcodeUrl: String?,
    /** HTTP headers the player must send. */
    val headers: Map<String, String> = emptyMap(),
) {
    /** The URL to try first: direct stream when available, else transcode. */
    val initialUrl: String get() = directUrl ?: transcodeUrl ?: ""

    /** The fallback URL if [initialUrl] fails, or null if no alternative exists. */
    val fallbackUrl: String? get() = if (directUrl != null) transcodeUrl else null
}
