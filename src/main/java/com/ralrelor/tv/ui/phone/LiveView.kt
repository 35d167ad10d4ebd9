package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveCategoryEntity

/**
 * What the Live TV tab is currently showing.
 */
internal sealed class LiveView {
    /**
     * Top level of the tab: the list of categories.
     */
    data object Groups : LiveView()
    /** Reorder the categories themselves. */
    data object ReorderGroups : LiveView()
    /**
     * Channels inside one category.
     */
    data class Channels(val category: LiveCategoryEntity) : LiveView()
    /** Reorder the channels inside [category]. */
    data class ReorderChannels(val category: LiveCategoryEntity) : LiveView()
    /**
     * An expanded channel from a playlist, held by ids and names rather than
     * entities.
     */
    data class PlaylistChannelView(
        val playlistId: String,
        val playlistName: String,
        val streamName: String,
    ) : LiveView()
    /** A user playlist expanded from the Live tab. */
    data class UserPlaylistView(val playlistId: String, val playlistName: String) : LiveView()
    /**
     * One channel, identified by stream name within [category] rather than by an id.
     */
    data class ChannelDetail(val category: LiveCategoryEntity, val streamName: String) : LiveView()
    /** All programmes for one channel; [backTo] is the view to return to. */
    data class ProgrammeDetail(val backTo: LiveView, val channelName: String) : LiveView()
}
