package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/** Playlist order within an endpoint; unknown playlists sort last. */
internal class FailoverPlaylistRank(private val playlistOrder: HashMap<String, Int>) : (LiveStreamEntity) -> Comparable<*>? {
    override fun invoke(it: LiveStreamEntity): Comparable<*>? {
        // This index counts within its endpoint only, so it just breaks ties left by endpoint
        // rank.
        return it.playlist_id?.let { playlistOrder[it] } ?: Int.MAX_VALUE
    }
}
