/*
 * Models the steps of the cloud sync flow as one sealed hierarchy, so a screen can switch over
 * them exhaustively. States that carry data hold a poll attempt count, the backups to choose from,
 * or a message to show.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.backup.CloudBackupSummary

sealed class CloudSyncState {
    data object Idle : CloudSyncState()

    data class AwaitingPortalLogin(
        val pollAttempt: Int,
    ) : CloudSyncState()

    data object CheckingLicense : CloudSyncState()

    data object EnsuringLicense : CloudSyncState()

    data object LoadingBackups : CloudSyncState()

    data class ChooseBackup(
        val backups: List<CloudBackupSummary>,
    ) : CloudSyncState()

    data class ListBackupsFailed(
        val message: String,
    ) : CloudSyncState()

    data object Restoring : CloudSyncState()

    data class Done(
        val message: String,
    ) : CloudSyncState()

    data class Failed(
        val message: String,
    ) : CloudSyncState()
}
