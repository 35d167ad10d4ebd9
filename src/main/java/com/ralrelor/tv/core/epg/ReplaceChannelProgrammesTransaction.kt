package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgDao
import com.ralrelor.tv.core.data.db.EpgProgramEntity

suspend fun replaceChannelProgrammesTransaction(dao: EpgDao, byChannel: Map<String, List<EpgProgramEntity>>, sourceId: String): Int {
    var count = 0
    byChannel.forEach { (channelId, rows) ->
        dao.deleteForSource(channelId, sourceId)
        if (rows.isNotEmpty()) {
            dao.insertPrograms(rows)
            count += rows.size
        }
    }
    return count
}
