package com.ralrelor.tv.core

import com.ralrelor.tv.core.xtream.SyncPhase
import com.ralrelor.tv.core.xtream.SyncProgress

private suspend fun RalreLorCore.refreshEpgInBackground() {
    syncProgressReporter.update(
        SyncProgress(SyncPhase.Downloading, "EPG", 0)
    )
    // Failures are swallowed, so a background EPG refresh never throws.
    runCatching { epgRepository.refreshAll() }
}
