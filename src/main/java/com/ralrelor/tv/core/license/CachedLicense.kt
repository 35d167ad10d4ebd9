package com.ralrelor.tv.core.license

/** The licence token kept in [LicenseCache] with the fields stored beside it; times are epoch seconds. */
data class CachedLicense(
    val token: String,
    val licenseType: String,
    val temporary: Boolean,
    val expiresAt: Long?,
    val cachedAt: Long,
    val temporaryDaysRemaining: Int?,
    val mac: String,
    val motherboardUuid: String,
)
