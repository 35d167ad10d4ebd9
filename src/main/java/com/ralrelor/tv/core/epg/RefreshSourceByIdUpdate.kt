/*
 * Builds a settings update that records the current epoch-seconds time for one successfully
 * refreshed source, returning settings unchanged on failure.
 */
package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.settings.AppSettings

fun refreshSourceByIdUpdate(res: EpgRefreshResult): (AppSettings) -> AppSettings = update@{ s ->
    if (!res.ok) return@update s
    val merged = s.epgSourceLastUpdated.toMutableMap()
    // Only this source's entry changes; other sources keep their recorded times.
    merged[res.sourceId] = System.currentTimeMillis() / 1000L
    s.copy(epgSourceLastUpdated = merged)
}
