/*
 * Sealed outcome of a cloud restore: Restored with size and optional timestamp, or Error.
 */
package com.ralrelor.tv.core

sealed class SyncFromCloudOutcome {
    data class Restored(val sizeBytes: Long, val updatedAt: String?) : SyncFromCloudOutcome()
    data class Error(val code: String, val message: String) : SyncFromCloudOutcome()
}
