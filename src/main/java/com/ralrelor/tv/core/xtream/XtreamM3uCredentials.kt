/*
 * Groups a portal base with a username and password into one value.
 */
package com.ralrelor.tv.core.xtream

data class XtreamM3uCredentials(
    val portalBase: String,
    val username: String,
    val password: String,
)
