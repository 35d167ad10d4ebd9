package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralrelor.tv.core.settings.VodMovieProgressSnapshot
import com.ralrelor.tv.ui.live.PlaylistOption

/** A list section title. */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** How far a movie was watched, 0..1; null without a known duration. */
internal fun movieWatchFraction(snap: VodMovieProgressSnapshot?): Float? {
    val duration = snap?.durationSeconds ?: return null
    if (duration <= 0L) return null
    return (snap.positionSeconds.toFloat() / duration).coerceIn(0f, 1f)
}

/** A poster with its title, a watched mark and a progress bar; long press opens its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PosterCard(
    cover: String?,
    name: String,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    viewed: Boolean = false,
    watchFraction: Float? = null,
) {
    Column(Modifier.padding(4.dp).combinedClickable(onClick = onClick, onLongClick = onLongPress)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)).background(Color(0xFF1B2026)),
            contentAlignment = Alignment.Center,
        ) {
            if (!cover.isNullOrBlank()) {
                AsyncImage(model = cover, contentDescription = name, modifier = Modifier.fillMaxSize())
            }
            if (viewed) {
                Text(
                    "Watched",
                    modifier = Modifier.align(Alignment.TopEnd).background(Color(0xCC1B5E20)).padding(2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (watchFraction != null && watchFraction > 0f) {
            LinearProgressIndicator(progress = { watchFraction }, modifier = Modifier.fillMaxWidth())
        }
        Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The top bar's playlist switch: an icon (so that the bar fits a phone), opening the list to pick
 * from, where the selected playlist is checked.
 */
@Composable
internal fun PlaylistMenuButton(playlists: List<PlaylistOption>, selectedId: String?, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Choose playlist")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            playlists.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.displayLabel) },
                    leadingIcon = { if (option.playlistId == selectedId) Icon(Icons.Default.Check, contentDescription = "Selected") },
                    onClick = {
                        open = false
                        onSelect(option.playlistId)
                    },
                )
            }
        }
    }
}
