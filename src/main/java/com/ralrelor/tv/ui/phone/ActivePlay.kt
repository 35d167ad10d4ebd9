/*
 * Playback request: stream URL, title, optional subtitle details, and HTTP headers that default to
 * none.
 */
package com.ralrelor.tv.ui.phone

internal data class ActivePlay(
    val url: String,
    val title: String,
    val subtitleUri: String? = null,
    val subtitleLabel: String? = null,
    val subtitleLanguage: String? = null,
    val httpHeaders: Map<String, String> = emptyMap(),
)
