/*
 * Renders a scrollable phone detail page for one movie, merging the portal's entry with metadata
 * loaded by MovieDetailViewModel. The view model comes from the supplied factory, and its state
 * flow is collected so the page recomposes as loading finishes. Whenever the stream id changes, a
 * launched effect calls open(movie). Metadata from state.letterboxd overrides the portal poster
 * and name when present. Every action button only invokes a caller-supplied lambda, so playback,
 * download and playlist handling live with the caller.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.vod.MovieDetailViewModel

/**
 * The optional parameters default to hiding features: with no resume label or callback only one
 * Play button shows, and with no onAddToPlaylist that button is left out.
 */
@Composable
fun MovieDetailScreen(
    modifier: Modifier,
    movie: VodStreamEntity,
    factory: AppViewModelFactory,
    onPlay: () -> Unit,
    onPlayWithSubtitles: () -> Unit,
    onDownload: () -> Unit,
    resumeLabel: String? = null,
    onResume: (() -> Unit)? = null,
    watched: Boolean = false,
    onAddToPlaylist: (() -> Unit)? = null,
) {
    val model: MovieDetailViewModel = viewModel(factory = factory)
    val state by model.state.collectAsState()

    // Keyed on stream_id, so loading reruns only when a different movie id is shown, not on every
    // recomposition.
    LaunchedEffect(movie.stream_id) {
        model.open(movie)
    }

    // The metadata poster falls back to stream_icon only when posterUrl is null. A blank metadata
    // title falls back to the portal name, so title "" with name "Heat" shows "Heat".
    val poster = state.letterboxd?.posterUrl ?: movie.stream_icon
    val title = state.letterboxd?.title?.takeIf { it.isNotBlank() } ?: movie.name
    val description = state.letterboxd?.description

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1B2026)),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank poster leaves the dark box with the title as a text placeholder
            // instead of an image.
            if (!poster.isNullOrBlank()) {
                AsyncImage(
                    model = poster,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(text = title, color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleLarge)
            }
        }

        Text(text = title, style = MaterialTheme.typography.headlineSmall)
        // Shows the portal's own name only when metadata replaced it, so it never duplicates the
        // heading.
        if (movie.name.isNotBlank() && movie.name != title) {
            Text(
                text = "Portal title: ${movie.name}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        when {
            // Branch order matters here: the spinner hides everything while loading. A description
            // then takes priority over an error, so the error shows only when no description
            // exists.
            state.loading -> Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            !description.isNullOrBlank() -> Text(text = description, style = MaterialTheme.typography.bodyMedium)
            state.error != null -> Text(
                text = state.error!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(8.dp))
        if (watched) {
            Text(text = "Watched", color = Color(0xFF81C784), style = MaterialTheme.typography.labelLarge)
        }
        // Resume needs both a label and a callback. When both are present, plain Play is demoted
        // to an outlined "Play from start" that calls the same onPlay.
        if (resumeLabel != null && onResume != null) {
            Button(onClick = onResume, modifier = Modifier.fillMaxWidth()) {
                Text("Resume from $resumeLabel")
            }
            OutlinedButton(onClick = onPlay, modifier = Modifier.fillMaxWidth()) {
                Text("Play from start")
            }
        } else {
            Button(onClick = onPlay, modifier = Modifier.fillMaxWidth()) {
                // When the movie is not resumable, the watched flag only changes the label; both
                // labels call onPlay.
                Text(if (watched) "Play again" else "Play")
            }
        }
        OutlinedButton(onClick = onPlayWithSubtitles, modifier = Modifier.fillMaxWidth()) {
            Text("Play with subtitles")
        }
        OutlinedButton(onClick = onDownload, modifier = Modifier.fillMaxWidth()) {
            Text("Download")
        }
        if (onAddToPlaylist != null) {
            OutlinedButton(onClick = onAddToPlaylist, modifier = Modifier.fillMaxWidth()) {
                Text("Add to playlist")
            }
        }

        // The source line appears only when the metadata result carries a URL, and it is shown as
        // plain text rather than as a link.
        val source = state.letterboxd?.letterboxdUrl
        if (source != null) {
            Text(
                text = "Source: $source",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
