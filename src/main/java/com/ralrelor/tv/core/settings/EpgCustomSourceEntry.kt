package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * One user-specified custom EPG source.
 */
@Serializable
data class EpgCustomSourceEntry(
    val id: String = "",
    val label: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val priority: Int = 0,
)
