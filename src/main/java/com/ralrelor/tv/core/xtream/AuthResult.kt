package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.settings.ServerInfo
import kotlinx.serialization.json.JsonObject

/** Result of authenticating an Xtream account. */
data class AuthResult(
    val ok: Boolean,
    val reason: String? = null,
    val serverInfo: ServerInfo? = null,
    /** Raw `user_info` block from the auth response. */
    val userInfo: JsonObject? = null,
)
