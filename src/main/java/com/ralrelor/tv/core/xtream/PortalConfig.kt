/*
 * Holds a portal address and its login credentials as one immutable value.
 */
package com.ralrelor.tv.core.xtream

data class PortalConfig(
    val portalUrl: String,
    val username: String,
    val password: String,
)
