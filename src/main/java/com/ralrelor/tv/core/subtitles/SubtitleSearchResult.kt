/*
 * Holds one subtitle search hit with the fields a picker shows.
 */
package com.ralrelor.tv.core.subtitles

data class SubtitleSearchResult(
    val id: String,
    val language: String,
    val release: String,
    val downloadCount: Int,
    val hearingImpaired: Boolean,
    val label: String,
)
