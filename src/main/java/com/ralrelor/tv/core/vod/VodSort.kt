package com.ralrelor.tv.core.vod

/** User-selectable VoD sort orders. */
enum class VodSort {
    PROVIDER,      // order as the server returned them
    A_Z,
    /**
     * Sort metadata holds the release date as an epoch-day, possibly missing.
     */
    RELEASE_DATE,
    RATING,
}
