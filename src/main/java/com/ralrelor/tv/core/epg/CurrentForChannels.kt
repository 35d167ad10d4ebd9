package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgProgramEntity

/** Current programme per channel, queried in chunks of 900 ids; the first row per channel wins. */
suspend fun EpgRepository.currentForChannels(
    channelIds: List<String>,
    atUtc: Long,
): Map<String, EpgProgramEntity> {
    if (channelIds.isEmpty()) return emptyMap()
    val out = HashMap<String, EpgProgramEntity>(channelIds.size)
    channelIds.chunked(900).forEach { ids ->
        for (p in dao.currentForChannels(ids, atUtc)) {
            // Only the first row seen for a channel is kept; later rows, including repeats from
            // duplicate ids across chunks, are ignored.
            if (p.channel_id !in out) out[p.channel_id] = p
        }
    }
    return out
}
