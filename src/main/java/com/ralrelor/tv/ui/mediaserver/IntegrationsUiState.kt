/*
 * Immutable integrations screen state; defaults give an idle state with no connections, message or
 * code.
 */
package com.ralrelor.tv.ui.mediaserver

import com.ralrelor.tv.core.mediaserver.MediaServerConnection

data class IntegrationsUiState(
    val connections: List<MediaServerConnection> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val plexCode: String? = null,
    val plexLinkUrl: String = "https://www.plex.tv/link/",
)
