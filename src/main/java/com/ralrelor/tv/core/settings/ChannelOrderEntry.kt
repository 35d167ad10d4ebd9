package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * One category's custom channel order. `streamOrder` lists stream ids in
 * the user's chosen sequence.
 */
@Serializable
data class ChannelOrderEntry(
    val categoryId: Long = 0L,
    val streamOrder: List<Long> = emptyList(),
)
