package com.ralrelor.tv.core.xtream

/**
 * Whether the active profile is over its max-concurrent-connections cap.
 */
data class AccountConnectionStatus(
    /** Did we get a status we trust? */
    val ok: Boolean,
    val activeConnections: Int?,
    val maxConnections: Int?,
    /** Account/profile name for display. */
    val accountLabel: String,
) {
    /** True only when the status is trusted and the account is at/over a positive connection cap. */
    val exceeded: Boolean
        get() = ok && activeConnections != null && maxConnections != null &&
            maxConnections > 0 && activeConnections >= maxConnections
}
