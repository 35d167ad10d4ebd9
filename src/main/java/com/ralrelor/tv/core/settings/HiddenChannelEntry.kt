package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/** Snapshot of a hidden (category, channel) pair, including their display names. */
@Serializable
data class HiddenChannelEntry(
    val categoryId: Long = 0,
    val categoryName: String = "",
    val streamId: Long = 0,
    val channelName: String = "",
)
