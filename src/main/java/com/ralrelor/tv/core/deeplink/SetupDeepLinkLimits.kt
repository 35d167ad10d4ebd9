/*
 * Holds the supported link version and the per-field character limits that the setup link parser
 * enforces.
 */
package com.ralrelor.tv.core.deeplink

internal object SetupDeepLinkLimits {
    const val SUPPORTED_VERSION = "1"
    const val MAX_URL = 2048
    const val MAX_LABEL = 120
    const val MAX_PORTAL = 2048
    const val MAX_USERNAME = 128
    const val MAX_PASSWORD = 256
}
