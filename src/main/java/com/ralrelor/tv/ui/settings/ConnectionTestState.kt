/*
 * Records whether a connection test is running, plus its HTTP code, success flag and message.
 */
package com.ralrelor.tv.ui.settings

data class ConnectionTestState(
    val testing: Boolean = false,
    val httpCode: Int? = null,
    val ok: Boolean = false,
    val message: String? = null,
)
