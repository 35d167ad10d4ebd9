package com.ralrelor.tv.core.license

/**
 * Stored in LicenseStatus as a field separate from hasLicense.
 */
enum class LicenseReason {
    PENDING,
    VALID,
    VALID_OFFLINE,
    VALID_TEMPORARY,
    VALID_OFFLINE_TEMPORARY,
    EXPIRED,
    INVALID,
    NOT_LICENSED,
    REVOKED,
    SUSPENDED,
    NO_TOKEN,
    SERVER_DENIED,
    SERVER_UNREACHABLE,
    CHECKING,
    MISCONFIGURED,
}
