/*
 * Renders the TV Shows section by collecting VodSeriesViewModel's state and drawing one screen for
 * its current SeriesView: groups, a group's poster grid, a series with its seasons, a now-playing
 * line, a user playlist, or a media-server library or its episodes. Every sub-screen reads the
 * same SeriesUiState snapshot and sends taps back to the view model. Errors are shown once through
 * a snackbar launched in rootScope. The subtitle dialog is drawn over whichever view is current.
 * Open per-row menus live in local remembered state, one value per list, so at most one row's
 * actions show at a time.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.SeriesEpisodeEntity
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.core.settings.VodProgress
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.mediaserver.IntegrationPosterGrid
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import com.ralrelor.tv.ui.vod.SeriesUiState
import com.ralrelor.tv.ui.vod.SeriesView
import com.ralrelor.tv.ui.vod.VodSeriesViewModel
import kotlinx.coroutines.CoroutineScope

/** The TV Shows section, per the view model's SeriesView. */
@Composable
internal fun PhoneSeriesSection(
    factory: AppViewModelFactory,
    seriesVm: VodSeriesViewModel,
    userPlaylistsVm: UserPlaylistsViewModel,
    searchQuery: String,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
    snackbar: SnackbarHostState,
    rootScope: CoroutineScope,
) {
    // Collected here, so each state change recomposes the section and the sub-screen it picks.
    val s by seriesVm.state.collectAsState()
    // Trimmed, so "lost " and "lost" are the same effect key and extra spaces start no new search;
    // the same trimmed text also filters groups and the user playlist.
    val query = searchQuery.trim()
    // Remembered without keys, so it keeps the rootScope and snackbar from the first composition.
    val result = remember { ResultSnackbarCallback(rootScope, snackbar) }
    // Keyed on Unit: categories are requested once when the section enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { seriesVm.loadCategories() }
    // The top bar's search drives the grid's and the library's search.
    LaunchedEffect(query) { if (query != seriesVm.state.value.search) seriesVm.setSearch(query) }
    // The effect restarts whenever error changes. If clearError changes it, this coroutine is
    // cancelled. Because the snackbar is launched in rootScope rather than awaited here, that
    // cancellation does not cut the message short.
    LaunchedEffect(s.error) {
        s.error?.let {
            seriesVm.clearError()
            PhoneRootSnackbarLauncher(rootScope, snackbar)(it)
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The bar sits above every view, so loading looks the same whatever SeriesView is current.
        if (s.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The Player view shows only a title line, e.g. series "Show", season 2, episode 5, title
        // "Pilot" gives "Show · S2E5 · Pilot", with no zero padding, plus subtitle controls.
        when (val view = s.view) {
            SeriesView.Categories -> PhoneSeriesCategories(seriesVm, userPlaylistsVm, s, query)
            is SeriesView.Grid -> PhoneSeriesGrid(seriesVm, s, view, addToPlaylistFor)
            is SeriesView.Detail -> PhoneSeriesDetail(seriesVm, s, view.series, addToPlaylistFor, result)
            is SeriesView.Player -> PhoneVodNowPlaying(
                "${view.series.name} · S${view.episode.season_number}E${view.episode.episode_num} · ${view.episode.title}",
                s.subtitles.activeLabel, seriesVm::openSubtitleSearch, seriesVm::clearSubtitle,
            )
            is SeriesView.UserPlaylistView -> PhoneSeriesUserPlaylist(seriesVm, userPlaylistsVm, view, query)
            is SeriesView.IntegrationLibrary -> PhoneSeriesIntegrationLibrary(seriesVm, s, view)
            is SeriesView.IntegrationEpisodes -> PhoneSeriesIntegrationEpisodes(seriesVm, s, view, result)
        }
    }
    // Drawn after the Column, so the dialog sits over any view, Player included; each of its
    // actions goes straight to the view model.
    if (s.subtitles.open) {
        PhoneVodSubtitleDialog(
            s.subtitles, seriesVm::updateSubtitleQuery, seriesVm::searchSubtitles, seriesVm::pickSubtitle,
            seriesVm::clearSubtitle, seriesVm::closeSubtitleSearch,
        )
    }
}

/** Recently played, the user's series playlists, the groups of every playlist and the media-server libraries. */
@Composable
private fun PhoneSeriesCategories(seriesVm: VodSeriesViewModel, userPlaylistsVm: UserPlaylistsViewModel, s: SeriesUiState, query: String) {
    // Held locally rather than in SeriesUiState, so the recent list is dropped when the Categories
    // view leaves composition and fetched again on return.
    val recent = remember { mutableStateOf<List<SeriesItemEntity>>(emptyList()) }
    // Re-requested whenever the categories change, e.g. after a sync, asking for 20; the callback
    // replaces the whole previous list.
    LaunchedEffect(s.categories) { seriesVm.loadRecentSeries(20) { recent.value = it } }
    // Recent keys use the grid's "libraryId:seriesId" shape, so one series id in two libraries
    // stays two entries. The empty message is passed only when loading has ended and there are
    // neither playlists nor media-server groups; otherwise takeIf gives null.
    PhoneVodSectionGroups(
        "series", PhoneUiPrefs.PLAYLISTS_COLLAPSED_SERIES, userPlaylistsVm, query,
        s.categories, s.playlists, s.categoriesByPlaylist, s.groupIconsByPlaylist, s.categoryCountsByPlaylist,
        idOf = { it.category_id },
        nameOf = { it.category_name },
        onCategory = seriesVm::openCategory,
        onPlaylistCategory = seriesVm::openPlaylistCategory,
        onUserPlaylist = { seriesVm.openUserPlaylist(it.id, it.name) },
        recent = recent.value.map { r ->
            PhoneVodRecent("${r.library_id}:${r.series_id}", r.cover, r.name) { seriesVm.openRecentSeries(r) }
        },
        integrationGroups = s.integrationGroups,
        onLibrary = { connectionId, name, libraryKey, kind -> seriesVm.openIntegrationLibrary(connectionId, libraryKey, name, kind) },
        syncing = s.syncing,
        onSync = seriesVm::sync,
        emptyMessage = "No series groups yet. Add a source in Settings, then sync."
            .takeIf { !s.loading && s.playlists.isEmpty() && s.integrationGroups.isEmpty() },
        onSetIcon = seriesVm::setGroupIcon,
        onResetIcon = seriesVm::resetGroupIcon,
    )
}

/** A group's series with sort and paging; long press adds a series to a user playlist. */
@Composable
private fun PhoneSeriesGrid(
    seriesVm: VodSeriesViewModel,
    s: SeriesUiState,
    view: SeriesView.Grid,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
) {
    // Hoisted here so PhoneVodPaging watches the same scroll position the grid uses.
    val grid = rememberLazyGridState()
    // Remembered without keys, so the picker keeps the seriesVm and addToPlaylistFor from the
    // first composition.
    val addToPlaylist = remember { SeriesPlaylistPicker(seriesVm, addToPlaylistFor) }
    Column {
        // The header falls back to "All" when the view has no category, e.g. "All · 120 series";
        // the count is s.totalItems, not the number of items loaded so far.
        PhoneVodSortBar("${view.category?.category_name ?: "All"} · ${s.totalItems} series", s.sort, seriesVm::setSort)
        // Waits for loading to end, so a first page still in flight does not flash "No series
        // found."
        if (!s.loading && s.items.isEmpty()) Text("No series found.", Modifier.padding(16.dp))
        // Adaptive 110 dp cells: on a 360 dp wide screen, the 16 dp of padding leaves 344 dp,
        // which fits 3 columns.
        LazyVerticalGrid(columns = GridCells.Adaptive(110.dp), state = grid, contentPadding = PaddingValues(8.dp)) {
            // Library and series id together keep keys unique when two libraries share a series
            // id; LazyVerticalGrid rejects duplicate keys.
            items(s.items, key = { "${it.library_id}:${it.series_id}" }) { series ->
                PosterCard(
                    cover = series.cover,
                    name = series.name,
                    onClick = { seriesVm.openSeries(series) },
                    onLongPress = { addToPlaylist(series) },
                )
            }
        }
    }
    // Gets the grid's state, the current item count and loadNextPage, so it can ask for more
    // series as the list is scrolled.
    PhoneVodPaging(grid, s.items.size, seriesVm::loadNextPage)
}

/** A series: its plot, then its episodes by season with their progress and actions. */
@Composable
private fun PhoneSeriesDetail(
    seriesVm: VodSeriesViewModel,
    s: SeriesUiState,
    series: SeriesItemEntity,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
    result: (Result<String>) -> Unit,
) {
    // Id of the episode whose action row is open, or null. A single value for the whole list, so
    // opening one episode's menu closes any other.
    val actionsFor = remember { mutableStateOf<Long?>(null) }
    LazyColumn(Modifier.fillMaxSize()) {
        item(key = "header") {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The poster is shown with no name and no-op click and long-press handlers.
                Box(Modifier.width(110.dp)) { PosterCard(series.cover, "", {}, {}) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(series.name, style = MaterialTheme.typography.headlineSmall)
                    // A null or blank plot shows nothing rather than empty text.
                    series.plot?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // A fresh picker is built on each tap rather than remembered; it gets the same
                    // view model and target state as the grid's.
                    OutlinedButton(onClick = { SeriesPlaylistPicker(seriesVm, addToPlaylistFor)(series) }) { Text("Add to playlist") }
                }
            }
        }
        // While episodes load, only the bar shows in place of "No episodes."; the season loop
        // below still runs, so episodes already in state stay visible under it.
        if (s.loadingEpisodes) item(key = "loading") { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        else if (s.episodes.isEmpty()) item(key = "empty") { Text("No episodes.", Modifier.padding(16.dp)) }
        // Grouped by season number and sorted ascending, e.g. seasons 2, 0, 1 in the data show as
        // 0, 1, 2; within a season, episodes keep their order in s.episodes.
        s.episodes.groupBy { it.season_number }.toSortedMap().forEach { (season, episodes) ->
            item(key = "season-$season") { SectionHeader("Season $season") }
            // All seasons share one LazyColumn, so episode ids must be unique across the whole
            // series.
            items(episodes, key = { "episode-${it.episode_id}" }) { episode ->
                PhoneSeriesEpisodeRow(seriesVm, s, series, episode, actionsFor, result)
            }
        }
    }
}

/** One episode: tap plays (resuming where it stopped); the menu adds play from start, subtitles, download. */
@Composable
private fun PhoneSeriesEpisodeRow(
    seriesVm: VodSeriesViewModel,
    s: SeriesUiState,
    series: SeriesItemEntity,
    episode: SeriesEpisodeEntity,
    actionsFor: MutableState<Long?>,
    result: (Result<String>) -> Unit,
) {
    // No snapshot means no recorded progress: no label and no bar.
    val snap = s.episodeProgress[episode.episode_id]
    val viewed = snap != null && VodProgress.isViewed(snap.positionSeconds, snap.durationSeconds, snap.viewed)
    val resumable = snap != null && VodProgress.canResume(snap.positionSeconds, snap.durationSeconds, snap.viewed)
    // Watched takes precedence over resume when both rules hold; the rules themselves are in
    // VodProgress.
    val supporting = when {
        viewed -> "Watched"
        // snap!! cannot throw here, since resumable is only true when snap is non-null.
        resumable -> "Resume from ${vodClock(snap!!.positionSeconds)}"
        else -> null
    }
    // The trailing button toggles the menu: if this episode's row is open, the id becomes null,
    // otherwise this episode's id. A tap on the row plays without forceFromStart.
    ListItem(
        headlineContent = { Text("${episode.episode_num}. ${episode.title}") },
        supportingContent = supporting?.let { { Text(it) } },
        trailingContent = {
            IconButton(onClick = { actionsFor.value = episode.episode_id.takeIf { actionsFor.value != it } }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Episode actions")
            }
        },
        modifier = Modifier.clickable { seriesVm.playEpisode(series, episode) },
    )
    // Drawn only for a fraction above zero, so unplayed episodes get no bar; the Double is
    // converted to Float for the indicator.
    snap?.let { VodProgress.watchedFraction(it.positionSeconds, it.durationSeconds) }?.takeIf { it > 0.0 }?.let { fraction ->
        LinearProgressIndicator(progress = { fraction.toFloat() }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
    }
    if (actionsFor.value == episode.episode_id) {
        // Scrolls horizontally, so all three buttons stay reachable on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            TextButton(onClick = { seriesVm.playEpisode(series, episode, forceFromStart = true) }, content = PlayFromStartLabel)
            TextButton(onClick = { seriesVm.playEpisodeWithSubtitles(series, episode) }, content = PlayWithSubtitlesLabel)
            // The download reports through result, the callback passed down from
            // PhoneSeriesSection.
            TextButton(onClick = { seriesVm.downloadEpisode(series, episode, result) }, content = DownloadLabel)
        }
    }
    // Placed after the action row, so the divider closes off the episode together with its
    // actions.
    HorizontalDivider()
}

/** The series of a user playlist, looked up by library and series id; long press removes one. */
@Composable
private fun PhoneSeriesUserPlaylist(
    seriesVm: VodSeriesViewModel,
    userPlaylistsVm: UserPlaylistsViewModel,
    view: SeriesView.UserPlaylistView,
    query: String,
) {
    // Reads playlists from the user-playlists view model, not from SeriesUiState.
    val lists by userPlaylistsVm.state.collectAsState()
    // If no playlist has this id, e.g. it was deleted, nothing is drawn and the view stays as it
    // is.
    val playlist = lists.playlists.firstOrNull { it.id == view.playlistId } ?: return
    // Keeps only "series" entries. An empty query keeps all of them; otherwise the name must
    // contain the query ignoring case, e.g. "lost" matches "Lost Girl".
    val items = playlist.items.filter { it.kind == "series" && (query.isEmpty() || it.name.contains(query, ignoreCase = true)) }
    // Cache of loaded series rows, kept across recompositions so posters already resolved survive
    // a filter change.
    val resolved = remember { mutableStateOf<Map<String, SeriesItemEntity>>(emptyMap()) }
    // Reruns when the filtered list changes. It starts from a copy of the current map, so earlier
    // results are kept, and rows the lookup cannot find (null) are never handed to the collector.
    LaunchedEffect(items) {
        val acc = resolved.value.toMutableMap()
        items.forEach { item ->
            val collect = UserPlaylistSeriesEntityCollector(acc, item, resolved)
            seriesVm.seriesById(item.libraryId, item.itemId) { row -> if (row != null) collect(row) }
        }
    }
    val menuFor = remember { mutableStateOf<UserPlaylistItem?>(null) }
    Column {
        Text(view.playlistName, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        if (items.isEmpty()) Text("No series in this playlist yet.", Modifier.padding(16.dp))
        LazyVerticalGrid(columns = GridCells.Adaptive(110.dp), contentPadding = PaddingValues(8.dp)) {
            // Items are addressed by index, so the key and the cell content both read the same
            // filtered list.
            items(count = items.size, key = { UserPlaylistSeriesKeyMapper(items[it]) }) { index ->
                UserPlaylistSeriesItemContent(items, resolved, seriesVm::openSeries, menuFor, userPlaylistsVm, playlist)(this, index)
            }
        }
    }
}

/** A media-server show library; tap opens a show's episodes, long press plays it or changes My List. */
@Composable
private fun PhoneSeriesIntegrationLibrary(seriesVm: VodSeriesViewModel, s: SeriesUiState, view: SeriesView.IntegrationLibrary) {
    // The long-pressed show, or null when no dialog is open.
    val menuFor = remember { mutableStateOf<MediaCatalogItem?>(null) }
    Column {
        PhoneVodSortBar(view.title, s.sort, seriesVm::setSort)
        IntegrationPosterGrid(
            s.integrationItems, s.loading, "No shows in this library.", seriesVm::openIntegrationSeries,
            onLongPress = { menuFor.value = it },
        )
    }
    // Each button clears menuFor before acting, so the dialog closes before playback or the My
    // List change begins.
    menuFor.value?.let { item ->
        val close = { menuFor.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(item.name) },
            text = {
                Column {
                    TextButton(onClick = {
                        close()
                        seriesVm.playIntegrationShow(item, withSubtitles = false)
                    }) { Text("Play") }
                    TextButton(onClick = {
                        close()
                        seriesVm.playIntegrationShow(item, withSubtitles = true)
                    }, content = PlayWithSubtitlesLabel)
                    TextButton(onClick = {
                        close()
                        seriesVm.toggleIntegrationFavourite(item)
                    }) { Text("Add to / remove from My List") }
                }
            },
            confirmButton = { TextButton(onClick = close, content = CancelLabel) },
        )
    }
}

/** A media-server show's episodes: tap plays one; the menu adds subtitles and download. */
@Composable
private fun PhoneSeriesIntegrationEpisodes(
    seriesVm: VodSeriesViewModel,
    s: SeriesUiState,
    view: SeriesView.IntegrationEpisodes,
    result: (Result<String>) -> Unit,
) {
    // Open action row, keyed by the media server's remote id string instead of a numeric episode
    // id.
    val actionsFor = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize()) {
        item(key = "header") {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.width(110.dp)) { PosterCard(view.posterUrl, "", {}, {}) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(view.title, style = MaterialTheme.typography.headlineSmall)
                    if (view.overview.isNotBlank()) Text(view.overview, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // No progress item here: loading shows as the section's top bar, and the empty row waits
        // for loading to end.
        if (!s.loading && s.integrationItems.isEmpty()) item(key = "empty") { Text("No episodes.", Modifier.padding(16.dp)) }
        // Remote ids must be unique within the list, since they are the keys. A missing season or
        // episode number shows as 0, e.g. "S0E0 · Special".
        items(s.integrationItems, key = { it.remoteId }) { episode ->
            ListItem(
                headlineContent = { Text("S${episode.seasonNumber ?: 0}E${episode.episodeNumber ?: 0} · ${episode.name}") },
                supportingContent = episode.overview.takeIf { it.isNotBlank() }?.let { { Text(it, maxLines = 2) } },
                trailingContent = {
                    IconButton(onClick = { actionsFor.value = episode.remoteId.takeIf { actionsFor.value != it } }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Episode actions")
                    }
                },
                modifier = Modifier.clickable { seriesVm.playIntegrationEpisode(episode) },
            )
            // Only the episode whose remote id matches actionsFor shows this row; its download
            // reports through result.
            if (actionsFor.value == episode.remoteId) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = { seriesVm.playIntegrationEpisodeWithSubtitles(episode) }, content = PlayWithSubtitlesLabel)
                    TextButton(onClick = { seriesVm.downloadIntegrationEpisode(episode, result) }, content = DownloadLabel)
                }
            }
            // The divider follows the action row, so an open menu stays grouped with its episode.
            HorizontalDivider()
        }
    }
}
