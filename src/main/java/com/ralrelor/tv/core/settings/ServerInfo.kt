package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * Server details from the Xtream `server_info` block, kept as text. Every field has a default, so
 * `ServerInfo()` is an empty record and stored JSON missing a key still decodes.
 */
@Serializable
data class ServerInfo(
    val url: String? = null,
    val port: String? = null,
    val httpsPort: String? = null,
    val server_protocol: String? = null,
    val timezone: String? = null,
)
