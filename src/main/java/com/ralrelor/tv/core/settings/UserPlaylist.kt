/*
 * Holds one user playlist's settings and its list of items as a serializable data value.
 */
package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a field uses that default, such as scope
 * "live".
 */
@Serializable
data class UserPlaylist(
    val id: String = "",
    val name: String = "",
    val scope: String = "live",
    val sortOrder: Int = 0,
    val createdAtUtc: Long = 0,
    val enabled: Boolean = true,
    val ownerAccountId: String = "",
    val items: List<UserPlaylistItem> = emptyList()
)
