/*
 * Represents a backup upload outcome; a when expression over it is exhaustive with Ok and Error.
 */
package com.ralrelor.tv.core.backup

sealed class CloudBackupUploadResult {
    data class Ok(
        val updatedAt: String?,
        val sizeBytes: Long?,
        val passwordProtected: Boolean,
    ) : CloudBackupUploadResult()

    data class Error(
        val code: String,
        val message: String,
    ) : CloudBackupUploadResult()
}
