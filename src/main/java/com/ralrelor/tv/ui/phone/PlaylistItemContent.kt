/*
 * Draws one row of a user-playlist list, found by index in items, as a clickable ListItem followed
 * by a divider. A click passes that row's playlist to onSelectUserPlaylist through a PlaylistClick
 * remembered on both the callback and the item, so it is replaced when either changes. The
 * headline shows the name. The supporting line joins the non-zero counts with " · " and appends
 * disabled when switched off. For example, 3 channels, 0 movies, 2 series and disabled gives "3
 * channels · 2 series · disabled", and all-zero counts on an enabled playlist give "Empty".
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralrelor.tv.ui.playlists.UserPlaylistSummary
import androidx.compose.material3.Text

class PlaylistItemContent(
    private val items: List<UserPlaylistSummary>,
    private val onSelectUserPlaylist: (UserPlaylistSummary) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        val clickLambda = remember(onSelectUserPlaylist, item) {
            PlaylistClick(onSelectUserPlaylist, item)
        }
        val headline = PlaylistHeadline(item)
        val supporting = PlaylistSupporting(item)
        ListItem(
            headlineContent = headline,
            modifier = Modifier.clickable(onClick = clickLambda),
            supportingContent = supporting,
        )
        HorizontalDivider()
    }
}

internal class PlaylistClick(
    private val onSelect: (UserPlaylistSummary) -> Unit,
    private val item: UserPlaylistSummary,
) : () -> Unit {
    override fun invoke() = onSelect(item)
}

internal fun PlaylistHeadline(item: UserPlaylistSummary): @Composable () -> Unit = { Text(item.name) }

/** The item counts of a user playlist, and whether it is switched off. */
internal fun PlaylistSupporting(item: UserPlaylistSummary): @Composable () -> Unit = {
    val counts = listOfNotNull(
        "${item.liveCount} channels".takeIf { item.liveCount > 0 },
        "${item.movieCount} movies".takeIf { item.movieCount > 0 },
        "${item.seriesCount} series".takeIf { item.seriesCount > 0 },
    ).ifEmpty { listOf("Empty") }
    Text(counts.joinToString(" · ") + if (item.enabled) "" else " · disabled")
}
