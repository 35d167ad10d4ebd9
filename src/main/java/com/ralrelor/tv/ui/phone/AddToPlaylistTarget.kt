package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel

/**
 * The thing the user asked to add to a playlist. For a *channel group* it carries the stream list
 * it was created with.
 */
internal sealed class AddToPlaylistTarget {
    /** Content kind of the target: "live" / "movie" / "series". */
    abstract val scope: String
    /**
     * Each subclass builds its title from its own fields on every read.
     */
    abstract val title: String

    data class Channel(
        val stream: LiveStreamEntity,
        val accountPlaylistId: String,
    ) : AddToPlaylistTarget() {
        override val scope: String get() = "live"
        override val title: String get() = "Add \"${stream.name}\" to playlist"
    }

    /** The channels of the category [categoryName]. */
    data class Group(
        val categoryName: String,
        val streams: List<LiveStreamEntity>,
        val accountPlaylistId: String,
    ) : AddToPlaylistTarget() {
        /**
         * A group shares the live scope with a single channel.
         */
        override val scope: String get() = "live"
        /**
         * The count is the size of the stream list this target carries.
         */
        override val title: String get() = "Add ${streams.size} channels from \"$categoryName\" to playlist"
    }

    data class Movie(val item: UserPlaylistItem) : AddToPlaylistTarget() {
        override val scope: String get() = "movie"
        override val title: String get() = "Add \"${item.name}\" to playlist"
    }

    /** A whole series. */
    data class Series(val item: UserPlaylistItem) : AddToPlaylistTarget() {
        /**
         * Series differs from Movie only by scope; both carry a UserPlaylistItem.
         */
        override val scope: String get() = "series"
        override val title: String get() = "Add \"${item.name}\" to playlist"
    }
}

/** Adds [target] to the user playlist [playlistId]. */
internal fun dispatchAddToPlaylist(vm: UserPlaylistsViewModel, target: AddToPlaylistTarget, playlistId: String) {
    when (target) {
        is AddToPlaylistTarget.Channel -> vm.addLiveChannel(playlistId, target.stream, target.accountPlaylistId)
        is AddToPlaylistTarget.Group -> vm.addLiveChannels(playlistId, target.streams, target.accountPlaylistId)
        is AddToPlaylistTarget.Movie -> vm.addItem(playlistId, target.item)
        is AddToPlaylistTarget.Series -> vm.addItem(playlistId, target.item)
    }
}
