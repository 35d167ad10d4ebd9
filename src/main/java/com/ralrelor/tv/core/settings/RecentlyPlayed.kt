/*
 * Maintains a newest-first list of viewed channels; push builds and returns a new list rather than
 * changing the one passed in.
 */
package com.ralrelor.tv.core.settings

object RecentlyPlayed {
    const val MAX_RECENT = 20
    const val LIVE_CATEGORY_ID   = -1_000_001L
    const val MOVIE_CATEGORY_ID  = -1_000_002L
    const val SERIES_CATEGORY_ID = -1_000_003L
    const val CATEGORY_NAME      = "Recently Played"

    /**
     * Pushes [snap] to the front of [list], deduplicating (same streamId + libraryId)
     * and capping at [max] items.
     */
    fun push(
        list: List<RecentChannelEntry>,
        snap: ChannelBookmarkSnapshot,
        nowUtcSeconds: Long = System.currentTimeMillis() / 1000,
        max: Int = MAX_RECENT
    ): List<RecentChannelEntry> {
        // Dropping any earlier copy first moves a replayed channel to the front rather than
        // listing it twice: pushing B onto [A, B, C] gives [B, A, C].
        val deduped = list.filterNot { it.libraryId == snap.libraryId && it.streamId == snap.streamId }
        val newEntry = RecentChannelEntry(
            streamId = snap.streamId,
            libraryId = snap.libraryId,
            playlistId = snap.playlistId,
            name = snap.name,
            stream_icon = snap.stream_icon,
            category_id = snap.category_id,
            epg_channel_id = snap.epg_channel_id,
            tv_archive = snap.tv_archive,
            tv_archive_duration = snap.tv_archive_duration,
            viewedAtUtc = nowUtcSeconds
        )
        // take(max) drops the oldest entries from the tail; with max 20 and 20 prior distinct
        // entries, the last one falls off.
        return (listOf(newEntry) + deduped).take(max)
    }
}
