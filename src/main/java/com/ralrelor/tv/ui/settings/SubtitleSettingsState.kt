/*
 * Immutable subtitle settings: strings default to empty, saving to false, and status to null until
 * set.
 */
package com.ralrelor.tv.ui.settings

data class SubtitleSettingsState(
    val defaultLanguage: String = "",
    val opensubtitlesUsername: String = "",
    val opensubtitlesPassword: String = "",
    val saving: Boolean = false,
    val status: String? = null,
)
