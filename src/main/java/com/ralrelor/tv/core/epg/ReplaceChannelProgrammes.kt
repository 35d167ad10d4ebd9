package com.ralrelor.tv.core.epg

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import com.ralrelor.tv.core.data.db.EpgDao
import com.ralrelor.tv.core.data.db.EpgProgramEntity

suspend fun replaceChannelProgrammes(db: RoomDatabase, dao: EpgDao, byChannel: Map<String, List<EpgProgramEntity>>, sourceId: String): Int {
    if (byChannel.isEmpty()) return 0
    var count = 0
    // All deletes and inserts share one transaction, so a failure rolls back every channel.
    db.withTransaction {
        count = replaceChannelProgrammesTransaction(dao, byChannel, sourceId)
    }
    return count
}
