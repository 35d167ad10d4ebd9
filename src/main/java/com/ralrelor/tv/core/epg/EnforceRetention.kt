package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.settings.AppSettings

/** Evicts programmes older than the retention period and beyond the future cutoff, 5000 rows per batch. */
suspend fun EpgRepository.enforceRetention(settings: AppSettings) {
    // A negative retention counts as zero, so the cutoff is now; seven days gives now minus
    // 604,800,000 ms.
    val cutoff =
        System.currentTimeMillis() -
            settings.epgRetentionDaysPast.coerceAtLeast(0) * 86_400_000L
    deleteInBatches { dao.deleteOlderThanBatch(cutoff, 5000) }
    // purge programmes beyond the future cutoff
    deleteInBatches {
        dao.deleteNewerThanBatch(
            futureCutoffMs(settings),
            5000,
        )
    }
}
