package com.ralrelor.tv.core.backup

/** Result of downloading a cloud backup. */
sealed class CloudBackupResult {
    /**
     * Data-class equality compares ByteArray by reference, so two Ok values holding equal bytes
     * are unequal.
     */
    data class Ok(
        val bytes: ByteArray,
        val passwordProtected: Boolean,
        val compression: String,
        /** Server backup timestamp, if present. */
        val updatedAt: String?,
        /** Backup size in bytes. */
        val sizeBytes: Long,
        /** Server backup id, if known. */
        val backupId: Long? = null,
    ) : CloudBackupResult()

    data class Error(val code: String, val message: String) : CloudBackupResult()
}
