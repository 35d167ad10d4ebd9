/*
 * Renders the phone Movies section from VodMoviesViewModel's state flow. The view held in that
 * state picks what is shown: categories, a group's grid, a movie's detail, the now-playing panel,
 * a user playlist, or a media-server library or item. Each user action is passed back to the
 * ViewModel as a call. The top bar's query is trimmed and pushed into the ViewModel's search only
 * when it differs from the current one. ViewModel errors are cleared and sent to the root
 * snackbar. Watched and resume marks come from the state's progress maps through VodProgress, and
 * the subtitle search dialog is drawn over any view while the state marks it open.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralrelor.tv.core.data.db.VodStreamEntity
import com.ralrelor.tv.core.mediaserver.MediaServerSettings
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.mediaserver.IntegrationPosterGrid
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import com.ralrelor.tv.ui.vod.MoviesUiState
import com.ralrelor.tv.ui.vod.MoviesView
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import kotlinx.coroutines.CoroutineScope

/** The Movies section, per the view model's MoviesView. */
@Composable
internal fun PhoneMoviesSection(
    factory: AppViewModelFactory,
    moviesVm: VodMoviesViewModel,
    userPlaylistsVm: UserPlaylistsViewModel,
    searchQuery: String,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
    snackbar: SnackbarHostState,
    rootScope: CoroutineScope,
) {
    // Collected as Compose state, so each new MoviesUiState recomposes the section with the new
    // view, flags and lists.
    val s by moviesVm.state.collectAsState()
    val query = searchQuery.trim()
    // Remembered once, so the download callbacks keep the rootScope and snackbar from the first
    // composition.
    val result = remember { ResultSnackbarCallback(rootScope, snackbar) }
    // Keyed on Unit: categories load once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { moviesVm.loadCategories() }
    // The top bar's search drives the grid's and the library's search.
    LaunchedEffect(query) { if (query != moviesVm.state.value.search) moviesVm.setSearch(query) }
    // Keyed on the error value. Clearing it sets the state back to null, so the same message
    // arriving again later is a new key change and shows again.
    LaunchedEffect(s.error) {
        s.error?.let {
            moviesVm.clearError()
            PhoneRootSnackbarLauncher(rootScope, snackbar)(it)
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The progress bar takes space above the current view, and only while loading.
        if (s.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        when (val view = s.view) {
            MoviesView.Categories -> PhoneMoviesCategories(moviesVm, userPlaylistsVm, s, query)
            is MoviesView.Grid -> PhoneMoviesGrid(moviesVm, s, view, addToPlaylistFor)
            is MoviesView.Detail -> {
                // Saved progress is looked up by stream_id. The movie is resumable only when
                // VodProgress.canResume accepts that position, duration and viewed flag.
                val snap = s.movieProgress[view.movie.stream_id]
                val resumable = snap != null && VodProgress.canResume(snap.positionSeconds, snap.durationSeconds, snap.viewed)
                // Play always starts at 0 seconds, and resume is a separate action. The resume
                // label is the saved position through vodClock, or null when the movie isn't
                // resumable.
                MovieDetailScreen(
                    modifier = Modifier,
                    movie = view.movie,
                    factory = factory,
                    onPlay = { moviesVm.play(view.movie, 0L) },
                    onPlayWithSubtitles = { moviesVm.playWithSubtitles(view.movie) },
                    onDownload = { moviesVm.download(view.movie, result) },
                    resumeLabel = if (resumable) vodClock(snap!!.positionSeconds) else null,
                    onResume = { moviesVm.resume(view.movie) },
                    watched = snap != null && VodProgress.isViewed(snap.positionSeconds, snap.durationSeconds, snap.viewed),
                    onAddToPlaylist = { MoviePlaylistPicker(moviesVm, addToPlaylistFor)(view.movie) },
                )
            }
            is MoviesView.Player ->
                PhoneVodNowPlaying(view.movie.name, s.subtitles.activeLabel, moviesVm::openSubtitleSearch, moviesVm::clearSubtitle)
            is MoviesView.UserPlaylistView -> PhoneMoviesUserPlaylist(moviesVm, userPlaylistsVm, s, view, query)
            is MoviesView.IntegrationLibrary -> Column {
                // A media-server library is a sort bar over a poster grid; the grid gets the
                // loading flag and the message for an empty library.
                PhoneVodSortBar(view.title, s.sort, moviesVm::setSort)
                IntegrationPosterGrid(s.integrationItems, s.loading, "No movies in this library.", moviesVm::openIntegrationDetail)
            }
            is MoviesView.IntegrationDetail -> PhoneMoviesIntegrationDetail(moviesVm, s, view, result)
        }
    }
    // The subtitle dialog comes after the column, over whichever view is current, whenever the
    // state's subtitles say it is open.
    if (s.subtitles.open) {
        PhoneVodSubtitleDialog(
            s.subtitles, moviesVm::updateSubtitleQuery, moviesVm::searchSubtitles, moviesVm::pickSubtitle,
            moviesVm::clearSubtitle, moviesVm::closeSubtitleSearch,
        )
    }
}

/** Recently played, the user's movie playlists, the groups of every playlist and the media-server libraries. */
@Composable
private fun PhoneMoviesCategories(moviesVm: VodMoviesViewModel, userPlaylistsVm: UserPlaylistsViewModel, s: MoviesUiState, query: String) {
    // Recent movies are kept in local state rather than in the ViewModel's state, and the callback
    // below fills them.
    val recent = remember { mutableStateOf<List<VodStreamEntity>>(emptyList()) }
    // Reloads recent movies, passing 20, each time the categories list changes.
    LaunchedEffect(s.categories) { moviesVm.loadRecentMovies(20) { recent.value = it } }
    // Recent entries are keyed "library_id:stream_id". The empty message is passed only when
    // nothing is loading and there are neither playlists nor media-server groups; otherwise takeIf
    // turns it into null.
    PhoneVodSectionGroups(
        "movie", PhoneUiPrefs.PLAYLISTS_COLLAPSED_MOVIES, userPlaylistsVm, query,
        s.categories, s.playlists, s.categoriesByPlaylist, s.groupIconsByPlaylist, s.categoryCountsByPlaylist,
        idOf = { it.category_id },
        nameOf = { it.category_name },
        onCategory = moviesVm::openCategory,
        onPlaylistCategory = moviesVm::openPlaylistCategory,
        onUserPlaylist = { moviesVm.openUserPlaylist(it.id, it.name) },
        recent = recent.value.map { m ->
            PhoneVodRecent("${m.library_id}:${m.stream_id}", m.stream_icon, m.name) { moviesVm.openRecentDetail(m) }
        },
        integrationGroups = s.integrationGroups,
        onLibrary = { connectionId, name, libraryKey, kind -> moviesVm.openIntegrationLibrary(connectionId, libraryKey, name, kind) },
        syncing = s.syncing,
        onSync = moviesVm::sync,
        emptyMessage = "No movie groups yet. Add a source in Settings, then sync."
            .takeIf { !s.loading && s.playlists.isEmpty() && s.integrationGroups.isEmpty() },
        onSetIcon = moviesVm::setGroupIcon,
        onResetIcon = moviesVm::resetGroupIcon,
    )
}

/** A group's movies: sort, paging, watched marks; long press adds a movie to a user playlist. */
@Composable
private fun PhoneMoviesGrid(
    moviesVm: VodMoviesViewModel,
    s: MoviesUiState,
    view: MoviesView.Grid,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) {
    // The grid state is shared with PhoneVodPaging at the end, together with the current row
    // count.
    val grid = rememberLazyGridState()
    // Remembered once, so the picker keeps the first moviesVm and addToPlaylistFor.
    val addToPlaylist = remember { MoviePlaylistPicker(moviesVm, addToPlaylistFor) }
    Column {
        // The title is the group name, or "All" when the grid has no category, followed by the
        // total, e.g. "Action · 240 movies".
        PhoneVodSortBar("${view.category?.category_name ?: "All"} · ${s.totalMovies} movies", s.sort, moviesVm::setSort)
        // The empty message shows only once loading has finished, so an empty list during a load
        // shows no message.
        if (!s.loading && s.movies.isEmpty()) Text("No movies found.", Modifier.padding(16.dp))
        // Adaptive columns fit as many 110 dp-minimum columns as the width allows; a 360 dp width
        // less 16 dp of padding gives 3.
        LazyVerticalGrid(columns = GridCells.Adaptive(110.dp), state = grid, contentPadding = PaddingValues(8.dp)) {
            // Keys join the library and stream ids, so the same stream_id in two libraries stays
            // two distinct items.
            items(s.movies, key = { "${it.library_id}:${it.stream_id}" }) { movie ->
                val snap = s.movieProgress[movie.stream_id]
                // Watched marks and the watch fraction both come from the same progress snapshot.
                // Long press opens the playlist picker for that movie.
                PosterCard(
                    cover = movie.stream_icon,
                    name = movie.name,
                    onClick = { moviesVm.openDetail(movie) },
                    onLongPress = { addToPlaylist(movie) },
                    viewed = snap != null && VodProgress.isViewed(snap.positionSeconds, snap.durationSeconds, snap.viewed),
                    watchFraction = movieWatchFraction(snap),
                )
            }
        }
    }
    // Gets the grid state and the count of loaded movies so that it can call loadNextPage.
    PhoneVodPaging(grid, s.movies.size, moviesVm::loadNextPage)
}

/** The movies of a user playlist, looked up by library and stream id; long press removes one. */
@Composable
private fun PhoneMoviesUserPlaylist(
    moviesVm: VodMoviesViewModel,
    userPlaylistsVm: UserPlaylistsViewModel,
    s: MoviesUiState,
    view: MoviesView.UserPlaylistView,
    query: String,
) {
    // The user playlists are collected here, so adding or removing an item recomposes this view.
    val lists by userPlaylistsVm.state.collectAsState()
    // Nothing is drawn when no playlist has this id.
    val playlist = lists.playlists.firstOrNull { it.id == view.playlistId } ?: return
    // Keeps only movie items. A non-empty query filters them by name, case-insensitively; an empty
    // query keeps them all.
    val items = playlist.items.filter { it.kind == "movie" && (query.isEmpty() || it.name.contains(query, ignoreCase = true)) }
    // Resolved rows, keyed "libraryId:itemId", persist across changes to the filtered list.
    val resolved = remember { mutableStateOf<Map<String, VodStreamEntity>>(emptyMap()) }
    // Reruns whenever the filtered list changes. It starts from the rows already found, then looks
    // up every current item again.
    LaunchedEffect(items) {
        val acc = resolved.value.toMutableMap()
        items.forEach { item ->
            moviesVm.movieById(item.libraryId, item.itemId) { row ->
                if (row != null) {
                    // Each row found publishes a fresh copy of the map, so the grid fills in as
                    // rows arrive; items with no row are simply left out.
                    acc[item.libraryId + ":" + item.itemId] = row
                    resolved.value = acc.toMap()
                }
            }
        }
    }
    // The item whose long-press menu is open; null when none is.
    val menuFor = remember { mutableStateOf<UserPlaylistItem?>(null) }
    Column {
        Text(view.playlistName, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        if (items.isEmpty()) Text("No movies in this playlist yet.", Modifier.padding(16.dp))
        // This grid uses no remembered grid state and no paging: the whole filtered list is laid
        // out as it stands.
        LazyVerticalGrid(columns = GridCells.Adaptive(110.dp), contentPadding = PaddingValues(8.dp)) {
            // Items are addressed by index into the filtered list. The key is "libraryId:itemId",
            // the same form as the keys of the resolved map.
            items(
                count = items.size,
                key = UserPlaylistMoviesItemKey({ (it as UserPlaylistItem).let { i -> i.libraryId + ":" + i.itemId } }, items),
                contentType = UserPlaylistMoviesItemContentType(UserPlaylistMoviesNullContentType(), items),
            ) { index ->
                UserPlaylistMoviesItemContent(items, s.movieProgress, resolved, moviesVm::openDetail, menuFor, userPlaylistsVm, playlist)(this, index)
            }
        }
    }
}

/** A media-server movie: play or resume from its saved progress, subtitles, download, My List. */
@Composable
private fun PhoneMoviesIntegrationDetail(
    moviesVm: VodMoviesViewModel,
    s: MoviesUiState,
    view: MoviesView.IntegrationDetail,
    result: (Result<String>) -> Unit,
) {
    val item = view.item
    val library = view.library
    // Progress is found under the canonical id of provider, connection, library and item. A
    // position of zero or less counts as no progress.
    val progress = s.integrationProgress[
        MediaServerSettings.canonicalId(library.provider, library.connectionId, library.libraryId, item.remoteId),
    ]?.takeIf { it.positionMs > 0L }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed 280 dp poster box; its dark fill shows alone when the poster URL is null or
        // blank.
        Box(Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1B2026))) {
            if (!item.posterUrl.isNullOrBlank()) AsyncImage(model = item.posterUrl, contentDescription = item.name, modifier = Modifier.fillMaxSize())
        }
        Text(item.name, style = MaterialTheme.typography.headlineSmall)
        // Joins year, rating and library title and skips the null ones, e.g. 2019, 7.24 and
        // "Films" give "2019 · ★ 7.2 · Films" (the rating uses the default locale).
        val meta = listOfNotNull(item.year?.toString(), item.rating?.let { "★ %.1f".format(it) }, library.title).joinToString(" · ")
        Text(meta, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (item.overview.isNotBlank()) Text(item.overview, style = MaterialTheme.typography.bodyMedium)
        // With saved progress the screen offers a resume button and a play-from-start button, plus
        // a bar when the duration is known; without progress there is a single Play button.
        if (progress != null) {
            if (progress.durationMs > 0L) {
                // The fraction is clamped to 0..1, e.g. 3,000,000 of 6,000,000 ms fills half, and
                // a position past the end fills the whole bar.
                LinearProgressIndicator(
                    progress = { (progress.positionMs.toFloat() / progress.durationMs).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Button(onClick = { moviesVm.playIntegration(item) }, modifier = Modifier.fillMaxWidth()) {
                // Milliseconds become whole seconds for vodClock, e.g. 95,400 ms gives 95 s.
                Text("Resume from ${vodClock(progress.positionMs / 1000L)}")
            }
            OutlinedButton(onClick = { moviesVm.playIntegration(item, fromStart = true) }, modifier = Modifier.fillMaxWidth(), content = PlayFromStartLabel)
        } else {
            Button(onClick = { moviesVm.playIntegration(item) }, modifier = Modifier.fillMaxWidth()) { Text("Play") }
        }
        // Subtitles, download and My List are offered whether or not there is saved progress.
        OutlinedButton(onClick = { moviesVm.playIntegrationWithSubtitles(item) }, modifier = Modifier.fillMaxWidth(), content = PlayWithSubtitlesLabel)
        OutlinedButton(onClick = { moviesVm.downloadIntegration(item, result) }, modifier = Modifier.fillMaxWidth(), content = DownloadLabel)
        OutlinedButton(onClick = { moviesVm.toggleIntegrationFavourite(item) }, modifier = Modifier.fillMaxWidth()) {
            Text("Add to / remove from My List")
        }
    }
}
