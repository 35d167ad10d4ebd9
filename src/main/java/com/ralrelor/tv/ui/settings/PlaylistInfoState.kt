/*
 * Immutable snapshot of playlist info loading: status flags, fetched rows and an optional error
 * message.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.PlaylistInfoRow

data class PlaylistInfoState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val rows: List<PlaylistInfoRow> = emptyList(),
    val error: String? = null
)
