/*
 * Holds a serializable record of a bookmarked channel's stream, library, playlist and guide
 * fields.
 */
package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with missing keys.
 */
@Serializable
data class ChannelBookmarkSnapshot(
    val streamId: Long = 0L,
    val libraryId: String = "",
    val playlistId: String = "",
    val name: String = "",
    val stream_icon: String? = null,
    val category_id: Long? = null,
    val epg_channel_id: String? = null,
    val tv_archive: Int = 0,
    val tv_archive_duration: Long? = null
)
