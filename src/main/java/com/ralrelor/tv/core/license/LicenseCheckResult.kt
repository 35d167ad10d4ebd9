/*
 * Carries one license check's outcome.
 */
package com.ralrelor.tv.core.license

/**
 * Only ok is required; the rest default to false, null or empty, so a failure needs just ok =
 * false with error and message.
 */
data class LicenseCheckResult(
    val ok: Boolean,
    val valid: Boolean = false,
    val revoked: Boolean = false,
    val suspended: Boolean = false,
    val reason: String? = null,
    val licenseType: String? = null,
    val appType: String? = null,
    val permissions: List<String> = emptyList(),
    val temporary: Boolean = false,
    val temporaryDaysRemaining: Int? = null,
    val expiresAt: Long? = null,
    /** Failure code when ok == false. */
    val error: String? = null,
    val message: String? = null,
)
