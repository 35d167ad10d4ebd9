/*
 * Holds one snapshot of license state: whether a license is held, the reason, device identity,
 * timestamps, and optional banner and permission data. The last six fields have defaults, so
 * callers may omit them.
 */
package com.ralrelor.tv.core.license

data class LicenseStatus(
    val hasLicense: Boolean,
    val reason: LicenseReason,
    val message: String,
    val checkedAtUtc: Long?,
    val offline: Boolean,
    val deviceMac: String,
    val motherboardUuid: String,
    val expiresAt: Long?,
    val cachedAtUtc: Long?,
    val revokeJti: String?,
    val temporary: Boolean,
    val temporaryDaysRemaining: Int?,
    val licenseType: String?,
    val permissions: List<String> = emptyList(),
    val appType: String? = null,
    val appTypeMismatch: Boolean = false,
    val licenseExpiry: Long? = null,
    val bannerMessage: String? = null,
    val bannerShowTime: Int? = null,
)
