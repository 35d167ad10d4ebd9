package com.ralrelor.tv.core.license

/** Result of unregistering this device from its account; error is a code, message is for display. */
data class DeviceUnregisterResult(
    val ok: Boolean,
    val error: String? = null,
    val message: String? = null,
)
