/*
 * Draws one lazy grid card for the item at a given index: a 2:3 poster box, the item's name, and a
 * short meta line. A click opens the item through onOpen, and a long press passes it to
 * onLongPress if one was given; each goes through an OpenItemAction that binds the item. The index
 * reads items directly, so it must lie within that list.
 */
package com.ralrelor.tv.ui.mediaserver

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

/**
 * Content of one poster card in the grid: the poster (or the first two
 * letters of the name when there is none), the name, and year plus
 * season/episode when known.
 */
class PosterGridItemContent(
    private val items: List<MediaCatalogItem>,
    private val onOpen: (MediaCatalogItem) -> Unit,
    private val onLongPress: ((MediaCatalogItem) -> Unit)? = null,
) {
    /**
     * combinedClickable carries ExperimentalFoundationApi, so calling it needs this opt-in.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items makes List.get throw IndexOutOfBoundsException; the scope
        // parameter is not used.
        val item = items[index]
        // With no onLongPress, onLongClick is null and no long-press handler is attached.
        Column(
            modifier = Modifier.combinedClickable(
                onClick = OpenItemAction(onOpen, item),
                onLongClick = onLongPress?.let { OpenItemAction(it, item) },
            ),
        ) {
            // The width fills the cell and the height follows the 2:3 ratio, so a 120 dp wide card
            // is 180 dp tall whether or not a poster loads.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1B2026)),
                contentAlignment = Alignment.Center,
            ) {
                // A null, empty or whitespace-only URL shows initials instead of requesting an
                // image.
                if (!item.posterUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = item.posterUrl,
                        contentDescription = item.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // take(2) copes with short names: "a" shows "A", and an empty name shows
                    // nothing.
                    Text(
                        item.name.take(2).uppercase(),
                        color = Color(0xFFB0BEC5),
                    )
                }
            }
            Text(
                item.name,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            // Year 2019, season 2 and episode 5 give "2019 · S2E5"; a season with no episode gives
            // "S2"; an episode with no season is dropped.
            val meta = listOfNotNull(
                item.year?.toString(),
                item.seasonNumber?.let { season -> "S$season" + (item.episodeNumber?.let { "E$it" } ?: "") },
            ).joinToString(" \u00b7 ")
            // When neither year nor season is known, meta is empty and the line is left out.
            if (meta.isNotBlank()) {
                Text(meta, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
