package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * A copied channel, identified by its category id and name together with its
 * stream id and channel name.
 */
@Serializable
data class CopiedChannelEntry(
    val categoryId: Long = 0L,
    val categoryName: String = "",
    val streamId: Long = 0L,
    val channelName: String = "",
)
