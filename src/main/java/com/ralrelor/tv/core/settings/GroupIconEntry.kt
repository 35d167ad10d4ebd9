package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * A single custom group icon override, identified by scope, playlist,
 * library and category id.
 */
@Serializable
data class GroupIconEntry(
    val scope: String = "",
    val playlistId: String = "",
    val libraryId: String = "",
    val categoryId: Long = 0L,
    val icon: String = "",
)
