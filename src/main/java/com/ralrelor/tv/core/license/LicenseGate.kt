package com.ralrelor.tv.core.license

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide, in-memory license status.
 *
 * States are read by observing [status] (Compose `collectAsState`) or a synchronous [snapshot].
 */
object LicenseGate {
    private val _status = MutableStateFlow(initialStatus())
    val status: StateFlow<LicenseStatus> = _status.asStateFlow()

    /** Install a fresh status. */
    fun set(next: LicenseStatus) {
        // StateFlow skips a value equal to the current one, so setting an identical status again
        // notifies no collectors.
        _status.value = next
    }

    /** Synchronous read of the current status. */
    fun snapshot(): LicenseStatus = _status.value

    /**
     * Until the first set(), readers see a not-ok PENDING status.
     */
    private fun initialStatus() = LicenseStatus(
        false,
        LicenseReason.PENDING,
        "License not checked yet.",
        null,
        false,
        "",
        "",
        null,
        null,
        null,
        false,
        null,
        null,
    )

}
