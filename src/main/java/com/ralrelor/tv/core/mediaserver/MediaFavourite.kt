package com.ralrelor.tv.core.mediaserver

import kotlinx.serialization.Serializable

/**
 * A single favourited title.
 */
@Serializable
data class MediaFavourite(
    val canonicalId: String = "",
    val name: String = "",
    val posterUrl: String? = null,
    val kind: String = "movie",
    val connectionId: String = "",
    val libraryId: String = "",
    val remoteId: String = "",
)
