/*
 * Carries the outcome of a device registration: an ok flag plus optional email, license type,
 * ownership flags and error text.
 */
package com.ralrelor.tv.core.license

data class GoogleDeviceRegisterResult(
    val ok: Boolean,
    val email: String? = null,
    val createdUser: Boolean = false,
    val alreadyOwned: Boolean = false,
    val licenseType: String? = null,
    val error: String? = null,
    val message: String? = null
)
