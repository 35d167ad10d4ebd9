package com.ralrelor.tv.core.settings

private const val LEGACY_FAVOURITES_DEFAULT_PLAYLIST_ID = "favourites-default"
private const val LEGACY_MY_LIST_DEFAULT_MOVIE_PLAYLIST_ID = "my-list-default-movie"
private const val LEGACY_MY_LIST_DEFAULT_SERIES_PLAYLIST_ID = "my-list-default-series"

/**
 * Only the scopes "live", "movie" and "series" have a legacy default id; other scopes get null.
 */
private val DEFAULT_PREFIX_BY_SCOPE = mapOf(
    "live" to LEGACY_FAVOURITES_DEFAULT_PLAYLIST_ID,
    "movie" to LEGACY_MY_LIST_DEFAULT_MOVIE_PLAYLIST_ID,
    "series" to LEGACY_MY_LIST_DEFAULT_SERIES_PLAYLIST_ID
)
