package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * The user's per-playlist Live TV organization — category/channel visibility,
 * reorder, and copied channels. Scoped to [playlistId] + [libraryId].
 *
 * This snapshot carries just the user's edits — hidden/order/copied entries —
 * and never the playlist's category or channel name lists.
 */
@Serializable
public data class LiveGroupLayoutSnapshot(
    val playlistId: String = "",
    val libraryId: String = "",
    val hiddenCategories: List<HiddenCategoryEntry> = emptyList(),
    val hiddenChannels: List<HiddenChannelEntry> = emptyList(),
    val categoryOrder: List<Long> = emptyList(),
    val channelOrders: List<ChannelOrderEntry> = emptyList(),
    val copiedChannels: List<CopiedChannelEntry> = emptyList(),
)
