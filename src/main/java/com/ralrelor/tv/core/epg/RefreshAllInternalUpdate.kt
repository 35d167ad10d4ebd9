package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.settings.AppSettings

fun refreshAllInternalUpdate(results: List<EpgRefreshResult>): (AppSettings) -> AppSettings = update@{ s ->
    val merged = s.epgSourceLastUpdated.toMutableMap()
    val now = System.currentTimeMillis() / 1000L
    // Failed sources keep their old time; epgLastAutoUpdateUtc advances even when all failed.
    results.filter { it.ok }.forEach { merged[it.sourceId] = now }
    s.copy(epgSourceLastUpdated = merged, epgLastAutoUpdateUtc = now)
}
