/*
 * Groups browse servers under a single provider value with a display label.
 */
package com.ralrelor.tv.core.mediaserver

data class MediaBrowseProvider(
    val provider: String,
    val label: String,
    val servers: List<MediaBrowseServer>,
)
