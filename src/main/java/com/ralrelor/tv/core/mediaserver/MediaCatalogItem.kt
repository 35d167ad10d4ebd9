package com.ralrelor.tv.core.mediaserver

/**
 * Provider-agnostic catalog item.
 */
data class MediaCatalogItem(
    val remoteId: String,
    val name: String,
    val overview: String = "",
    val year: Int? = null,
    /** Poster art URL. */
    val posterUrl: String? = null,
    val kind: String,
    /** Parent [MediaCatalogItem.remoteId], or "" (empty) when there is none. */
    val parentRemoteId: String = "",
    val container: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val rating: Double? = null,
)
