/*
 * Holds metadata for one cloud backup; only id, size and password flag are always present.
 */
package com.ralrelor.tv.core.backup

data class CloudBackupSummary(
    val id: Long,
    val deviceLicenseId: Long?,
    val deviceLabel: String?,
    val appType: String?,
    val label: String?,
    val sizeBytes: Long,
    val passwordProtected: Boolean,
    val origin: String?,
    val createdAt: String?,
    val updatedAt: String?,
)
