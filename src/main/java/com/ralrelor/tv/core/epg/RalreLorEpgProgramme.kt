package com.ralrelor.tv.core.epg

import kotlinx.serialization.Serializable

/**
 * One programme from the fallback guide service; times are epoch seconds.
 */
@Serializable
data class RalreLorEpgProgramme(
    val title: String = "",
    val description: String? = null,
    val startUtc: Long = 0L,
    val stopUtc: Long = 0L,
)
