package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgProgramEntity

/** Programmes between [fromUtc] and [toUtc], grouped by channel, leaving out those of [excludeSourceId]. */
suspend fun EpgRepository.programmesInRangeExceptSource(
    channelIds: List<String>,
    fromUtc: Long,
    toUtc: Long,
    excludeSourceId: String,
): Map<String, List<EpgProgramEntity>> {
    if (channelIds.isEmpty()) return emptyMap()
    val byChannel = HashMap<String, MutableList<EpgProgramEntity>>()
    channelIds.chunked(900).forEach { ids ->
        for (p in dao.rangeForChannels(ids, fromUtc, toUtc)) {
            // Excluded-source rows are dropped before grouping, so a channel with only such rows
            // gets no key.
            if (p.source_id == excludeSourceId) continue
            byChannel.getOrPut(p.channel_id) { mutableListOf() }.add(p)
        }
    }
    return byChannel
}
