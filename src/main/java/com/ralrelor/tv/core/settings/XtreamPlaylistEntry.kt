package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * Represents a single Xtream playlist configuration.
 *
 * Each entry holds its own credentials and an enabled/disabled toggle.
 *
 * @property id Identifier of the playlist.
 * @property label Name of the playlist.
 * @property username Xtream account username.
 * @property password Xtream account password.
 * @property enabled Whether this playlist is enabled.
 * @property copyCustomizationsFrom Id of another playlist to copy customizations from, or `null` to skip.
 */
@Serializable
data class XtreamPlaylistEntry(
    val id: String = "default",
    val label: String = "Default",
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true,
    val copyCustomizationsFrom: String? = null,
)
