package com.ralrelor.tv.core.license

/** A cached licence together with the outcome of verifying it locally. */
data class CachedLicenseVerification(
    val cached: CachedLicense,
    val result: LicenseJwtVerify.Result,
) {
    /**
     * Whole days (rounded up, 0 when past) until the token's exp for a temporary licence; null
     * when the token is not temporary or carries no exp.
     */
    fun payloadTemporaryDays(nowUtc: Long): Int? {
        val payload = result.payload ?: return null
        if (payload.licenseType?.equals("temporary", ignoreCase = true) != true) return null
        val exp = payload.exp ?: return null
        return (((exp - nowUtc).coerceAtLeast(0) + 86_399) / 86_400).toInt()
    }
}
