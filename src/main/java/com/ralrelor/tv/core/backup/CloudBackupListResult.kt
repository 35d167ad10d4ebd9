/*
 * A listing outcome is either the parsed summaries or an error code with its message.
 */
package com.ralrelor.tv.core.backup

/** Result of listing cloud backups. */
sealed class CloudBackupListResult {
    data class Ok(val backups: List<CloudBackupSummary>) : CloudBackupListResult()
    data class Error(val code: String, val message: String) : CloudBackupListResult()
}
