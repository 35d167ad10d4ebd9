/*
 * Fetches series rows for (library id, series id) keys, one DAO query per library per 500 ids, and
 * returns them in input-key order.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.SeriesItemEntity

suspend fun VodRepository.getSeriesByLibraryKeys(
    keys: List<Pair<String, Long>>,
): List<SeriesItemEntity> {
    if (keys.isEmpty()) return emptyList()
    val grouped = keys.groupBy { (libraryId, _) -> libraryId }
    val rows = HashMap<Pair<String, Long>, SeriesItemEntity>(keys.size)
    grouped.forEach { (libraryId, libraryKeys) ->
        libraryKeys.chunked(500).forEach { chunk ->
            val ids = chunk.map { it.second }
            dao.getSeriesIn(libraryId, ids).forEach { row ->
                rows[row.library_id to row.series_id] = row
            }
        }
    }
    // Keys without a matching row are dropped; a repeated key yields its row again.
    return keys.mapNotNull { key -> rows[key] }
}
