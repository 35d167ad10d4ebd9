package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/**
 * Bulk-load the stream rows for the given (library id, stream id) keys, in key
 * order; keys without a stored row are skipped.
 */
internal class GetStreamsByLibraryBlock(
    private val keys: List<Pair<String, Long>>,
    private val owner: LiveRepository,
) {

    suspend fun loadStreams(): List<LiveStreamEntity> {
        if (keys.isEmpty()) return emptyList()
        // Group by library so we issue one IN-list per library instead of one
        // query per key.
        val byLibrary = LinkedHashMap<String, MutableList<Long>>()
        // LinkedHashMap keeps libraries in first-seen order; a duplicate key adds its id twice.
        for ((libId, sid) in keys) byLibrary.getOrPut(libId) { mutableListOf() }.add(sid)
        // A duplicate key returns the same row once per occurrence.
        val found = HashMap<Pair<String, Long>, LiveStreamEntity>(keys.size)
        // Ids are queried in chunks of at most 500, e.g. 1200 ids take three queries.
        for ((libId, ids) in byLibrary) {
            // Query the ids in chunks of 500.
            for (chunk in ids.chunked(500)) {
                for (row in owner.dao.getStreamsIn(libId, chunk)) {
                    found[row.library_id to row.stream_id] = row
                }
            }
        }
        // Preserve the caller's key order.
        return keys.mapNotNull { found[it] }
    }
}
