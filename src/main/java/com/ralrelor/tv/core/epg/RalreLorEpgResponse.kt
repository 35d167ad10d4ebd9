/*
 * Serializable EPG reply: success flag, optional error text and channel list.
 */
package com.ralrelor.tv.core.epg

import kotlinx.serialization.Serializable

@Serializable
data class RalreLorEpgResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val channels: List<RalreLorEpgChannel> = emptyList(),
)
