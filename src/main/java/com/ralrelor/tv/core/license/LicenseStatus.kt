package com.ralrelor.tv.core.license

/**
 * Fields from permissions onward have defaults, so omitting them gives no permissions, no app
 * type, no mismatch and no banner.
 */
data class LicenseStatus(
    val licensed: Boolean,
    val reason: LicenseReason,
    val message: String,
    val lastRefreshAtUtc: Long?,
    val offlineValidation: Boolean,
    val mac: String,
    val motherboardUuid: String,
    val expiresAtUtc: Long?,
    val cachedAtUtc: Long?,
    val jti: String?,
    val temporary: Boolean,
    val temporaryDaysRemaining: Int?,
    val licenseType: String?,
    val permissions: List<String> = emptyList(),
    val appType: String? = null,
    val appTypeMismatch: Boolean = false,
    val licenseExpiryUtc: Long? = null,
    val bannerMessage: String? = null,
    val bannerShowTime: Int? = null,
)
