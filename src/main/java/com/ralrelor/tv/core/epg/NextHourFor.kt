package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgProgramEntity

/** Programmes between [fromUtc] and [fromUtc] + [windowMs], grouped by channel. */
suspend fun EpgRepository.nextHourFor(
    channelIds: List<String>,
    fromUtc: Long,
    windowMs: Long = 3_600_000L,
): Map<String, List<EpgProgramEntity>> {
    if (channelIds.isEmpty()) return emptyMap()
    // The default window of 3,600,000 ms is one hour, and all ids go in one query.
    val rows = dao.rangeForChannels(channelIds, fromUtc, fromUtc + windowMs)
    return rows.groupBy { it.channel_id }
}
