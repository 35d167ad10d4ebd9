package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgDao
import com.ralrelor.tv.core.data.db.EpgProgramEntity

/** Searches programmes whose title contains the trimmed query (LIKE %q%), up to [limit] results. */
suspend fun searchProgrammes(
    dao: EpgDao,
    query: String,
    sinceUtc: Long,
    limit: Int
): List<EpgProgramEntity> {
    val q = query.trim()
    // A blank query would match every title as %%, so it returns nothing.
    if (q.isEmpty()) return emptyList()
    return dao.searchByTitle("%$q%", sinceUtc, limit)
}
