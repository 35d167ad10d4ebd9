/*
 * Sealed outcome of a cloud upload, with a code and message on Error.
 */
package com.ralrelor.tv.core

sealed class UploadToCloudOutcome {
    /**
     * Also records whether the upload was password protected.
     */
    data class Uploaded(
        val sizeBytes: Long,
        val updatedAt: String?,
        val passwordProtected: Boolean,
    ) : UploadToCloudOutcome()

    data class Error(val code: String, val message: String) : UploadToCloudOutcome()
}
