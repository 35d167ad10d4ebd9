package com.ralrelor.tv.core.cloud

/**
 * Represents a file discovered in the user's Google Drive.
 *
 * @param id Opaque Drive file ID.
 * @param name Display name (may include file extension).
 * @param size File size in bytes.
 * @param mimeType Raw MIME type from Drive.
 * @param createdTimeMs Creation timestamp in epoch millis.
 */
data class CloudFile(
    val id: String,
    val name: String,
    val size: Long,
    val mimeType: String,
    val createdTimeMs: Long
)
