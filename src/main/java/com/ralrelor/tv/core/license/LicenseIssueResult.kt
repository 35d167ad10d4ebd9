/*
 * Carries the outcome of a license issue request.
 */
package com.ralrelor.tv.core.license

/**
 * Only ok is required; every other field, including token, mac and motherboardUuid, defaults to
 * null, false or empty.
 */
data class LicenseIssueResult(
    val ok: Boolean,
    val token: String? = null,
    val licenseType: String? = null,
    val appType: String? = null,
    val permissions: List<String> = emptyList(),
    val temporary: Boolean = false,
    val temporaryDaysRemaining: Int? = null,
    val expiresAt: Long? = null,
    val mac: String? = null,
    val motherboardUuid: String? = null,
    val error: String? = null,
    val message: String? = null,
)
