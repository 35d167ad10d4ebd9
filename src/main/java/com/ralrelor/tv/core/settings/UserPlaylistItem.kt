/*
 * Serializable record of one entry in a user playlist; every field has a default, so stored data
 * missing a field still decodes.
 */
package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class UserPlaylistItem(
    val kind: String = "live",
    val playlistId: String = "",
    val libraryId: String = "",
    val itemId: Long = 0,
    val name: String = "",
    val icon: String? = null,
    val categoryId: Long? = null,
    val addedAtUtc: Long = 0
)
