/*
 * Reports EPG downloading at zero progress, then refreshes the EPG repository and discards any
 * failure.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.xtream.SyncPhase
import com.ralrelor.tv.core.xtream.SyncProgress

internal suspend fun RalreLorCore.startBackgroundEpgSyncWork() {
    syncProgressReporter.update(
        SyncProgress(SyncPhase.Downloading, "EPG", 0)
    )
    runCatching { epgRepository.refreshAll() }
}
