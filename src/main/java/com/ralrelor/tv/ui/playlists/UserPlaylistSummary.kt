/*
 * Holds one playlist's display fields and its item counts per content type, and derives a total
 * and a default flag from them.
 */
package com.ralrelor.tv.ui.playlists

import com.ralrelor.tv.core.settings.UserPlaylists

data class UserPlaylistSummary(
    val id: String,
    val name: String,
    val scope: String,
    val sortOrder: Int,
    val enabled: Boolean,
    val ownerAccountId: String,
    val liveCount: Int,
    val movieCount: Int,
    val seriesCount: Int
) {
    /**
     * Recomputed on each read, so 3 live, 5 movies and 2 series give 10.
     */
    val totalCount: Int get() = liveCount + movieCount + seriesCount
    val isDefault: Boolean get() = UserPlaylists.isDefaultId(id)
}
