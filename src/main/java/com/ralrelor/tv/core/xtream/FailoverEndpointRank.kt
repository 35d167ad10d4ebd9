package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/** Endpoint order of the stream's playlist; unknown playlists sort last. */
internal class FailoverEndpointRank(private val endpointOrder: HashMap<String, Int>) : (LiveStreamEntity) -> Comparable<*>? {
    override fun invoke(it: LiveStreamEntity): Comparable<*>? {
        // A null playlist id, or one missing from the map, gets Int.MAX_VALUE and sorts last.
        return it.playlist_id?.let { endpointOrder[it] } ?: Int.MAX_VALUE
    }
}
