/*
 * Pairs a message id with a sync kind and optional backup id.
 */
package com.ralrelor.tv.core.backup

data class PendingSync(
    val messageId: Long,
    val backupId: Long?,
    val kind: String,
)
