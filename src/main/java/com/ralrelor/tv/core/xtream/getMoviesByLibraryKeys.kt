/*
 * Fetches movie rows for (library id, stream id) keys, one DAO query per library per 500 ids, and
 * returns them in input-key order.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.VodStreamEntity

suspend fun VodRepository.getMoviesByLibraryKeys(
    keys: List<Pair<String, Long>>,
): List<VodStreamEntity> {
    if (keys.isEmpty()) return emptyList()
    val grouped = keys.groupBy { (libraryId, _) -> libraryId }
    val rows = HashMap<Pair<String, Long>, VodStreamEntity>(keys.size)
    grouped.forEach { (libraryId, libraryKeys) ->
        libraryKeys.chunked(500).forEach { chunk ->
            val ids = chunk.map { it.second }
            dao.getMoviesIn(libraryId, ids).forEach { row ->
                rows[row.library_id to row.stream_id] = row
            }
        }
    }
    // Keys without a matching row are dropped; a repeated key yields its row again.
    return keys.mapNotNull { key -> rows[key] }
}
