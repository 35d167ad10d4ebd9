/*
 * Carries a film page's URL, title, description and optional poster URL.
 */
package com.ralrelor.tv.core.letterboxd

data class LetterboxdInfo(
    val letterboxdUrl: String,
    val title: String,
    val description: String,
    val posterUrl: String?,
)
