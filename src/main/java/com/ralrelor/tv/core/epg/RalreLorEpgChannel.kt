package com.ralrelor.tv.core.epg

import kotlinx.serialization.Serializable

/**
 * EPG programmes grouped per channel.
 */
@Serializable
data class RalreLorEpgChannel(
    val channelId: String = "",
    val channelName: String? = null,
    val programmes: List<RalreLorEpgProgramme> = emptyList(),
)
