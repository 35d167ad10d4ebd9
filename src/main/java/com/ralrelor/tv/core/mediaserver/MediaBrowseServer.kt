/*
 * Describes one server by its connection id and lists its browse libraries.
 */
package com.ralrelor.tv.core.mediaserver

data class MediaBrowseServer(
    val connectionId: String,
    val name: String,
    val libraries: List<MediaBrowseLibrary>,
)
