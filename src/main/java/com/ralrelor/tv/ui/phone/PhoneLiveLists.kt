/*
 * Lists the phone Live tab's screens: the groups with user playlists on top, a group's channels, a
 * user playlist's channels, two reorder screens and the copy-to-group dialog. Each screen reads
 * the shared PhoneLiveState, navigates by passing a LiveView to s.go, and opens dialogs by writing
 * a state in s that the Live dialogs read. Long presses open a row dropdown tracked by a
 * remembered menuFor state holding that row's entity, so each list shows at most one menu at a
 * time. Search keeps names that contain the query, ignoring case; an empty query keeps every row.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.ui.playlists.UserPlaylistSummary
import kotlinx.coroutines.launch

/** The top of the Live tab: the user playlists (collapsible) and the groups of the selected playlist. */
@Composable
internal fun PhoneLiveGroups(s: PhoneLiveState, query: String) {
    val ctx = LocalContext.current
    val live = s.live.value
    val lists = s.userPlaylistsVm.state.collectAsState().value
    // Only playlists with the live scope that belong to the effective active account are listed.
    val summaries = lists.summaries.filter { it.scope == "live" && it.ownerAccountId == lists.effectiveActiveAccountId }
    // The collapsed flag is read from the stored preferences when this screen enters composition
    // and written back on every toggle, so it persists after leaving the tab.
    val collapsed = remember { mutableStateOf(PhoneUiPrefs.isCollapsed(ctx, PhoneUiPrefs.PLAYLISTS_COLLAPSED_LIVE)) }
    val menuFor = remember { mutableStateOf<LiveCategoryEntity?>(null) }
    val groups = live.categories.filter { query.isEmpty() || it.category_name.contains(query, ignoreCase = true) }
    // Icons are looked up for the selected playlist. orEmpty makes a missing entry, including one
    // for no selected playlist, show no icons rather than fail.
    val icons = live.groupIconsByPlaylist[live.selectedPlaylistId].orEmpty()
    val openPlaylist = remember { { p: UserPlaylistSummary -> s.go(LiveView.UserPlaylistView(p.id, p.name)) } }
    // The bar shows only while loading with no groups yet. A reload over existing groups keeps the
    // old list on screen without the bar.
    if (live.loading && live.categories.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
    LazyColumn {
        if (summaries.isNotEmpty()) {
            item {
                ListItem(
                    headlineContent = { Text("My playlists") },
                    trailingContent = { Icon(if (collapsed.value) Icons.Default.ExpandMore else Icons.Default.ExpandLess, null) },
                    modifier = Modifier.clickable {
                        collapsed.value = !collapsed.value
                        PhoneUiPrefs.setCollapsed(ctx, PhoneUiPrefs.PLAYLISTS_COLLAPSED_LIVE, collapsed.value)
                    },
                )
            }
            // When collapsed, only the header row stays, and the playlist rows are left out of the
            // list.
            if (!collapsed.value) {
                val rows = PlaylistItemContent(summaries, openPlaylist)
                items(summaries.size) { index -> rows(this, index) }
            }
        }
        // Groups get no explicit keys, so lazy item state follows position in the filtered list.
        items(groups) { group ->
            Box {
                PhoneLiveRow(
                    title = group.category_name,
                    leading = icons[group.category_id],
                    onClick = {
                        s.liveVm.selectCategory(group.category_id)
                        s.go(LiveView.Channels(group))
                    },
                    onLongClick = { menuFor.value = group },
                )
                // The menu opens for the row whose group equals the one held in menuFor.
                // Dismissing it clears menuFor, which closes it.
                DropdownMenu(expanded = menuFor.value == group, onDismissRequest = { menuFor.value = null }) {
                    // GroupDropdownMenuLambda builds the menu content from these callbacks and is
                    // invoked right away with the dropdown's ColumnScope. Adding a group to a
                    // playlist first takes a snapshot of the group's streams, then hands it on
                    // through the addToPlaylistFor setter.
                    GroupDropdownMenuLambda(
                        group = group,
                        onRequestReorder = { s.go(LiveView.ReorderGroups) },
                        onEditIcon = { s.iconFor.value = it },
                        menuFor = menuFor,
                        onHide = s.liveVm::hideCategory,
                        onAddGroupToPlaylist = { cat ->
                            s.liveVm.snapshotStreamsForCategory(
                                cat.category_id,
                                GroupAddToPlaylistAction(PlaylistTargetSetter(s.addToPlaylistFor), cat, s.live.value),
                            )
                        },
                        onRequestReorderChannels = { cat ->
                            s.liveVm.selectCategory(cat.category_id)
                            s.go(LiveView.ReorderChannels(cat))
                        },
                        onRequestChangeEpgTimezone = PhoneRootCategoryEpgOffsetRequest(s.liveVm, s.live, s.epgTzCategoryFor),
                    )(this)
                }
            }
        }
    }
}

/** The channels of [category], with what each one airs now and its long-press menu. */
@Composable
internal fun PhoneLiveChannels(s: PhoneLiveState, category: LiveCategoryEntity, query: String) {
    val live = s.live.value
    val epg by s.epgVm.categoryEpg.collectAsState()
    // The effect reruns when the stream list or the guide refresh counter changes. It is skipped
    // while there are no streams, so an empty group triggers no guide load.
    LaunchedEffect(live.streams, live.guideRefreshEpoch) { if (live.streams.isNotEmpty()) PhoneRootLoadCategoryEpg(s.epgVm, s.live)() }
    val shown = live.streams.filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
    // The anchor is a pair of stream id and scroll offset, saved when a channel is tapped. If that
    // stream is not in the filtered list, indexOfFirst gives −1, which is raised to 0, the top.
    // For example, an anchor of stream 42 at offset 30, with 42 at index 7, starts at item 7
    // scrolled 30 px. These initial values apply only when the list state is first created.
    val anchor = s.channelListAnchors.value[category.category_id]
    val listState = rememberLazyListState(
        shown.indexOfFirst { it.stream_id == anchor?.first }.coerceAtLeast(0),
        anchor?.second ?: 0,
    )
    val menuFor = remember { mutableStateOf<LiveStreamEntity?>(null) }
    val dismiss = remember { { menuFor.value = null } }
    if (live.loadingStreams) LinearProgressIndicator(Modifier.fillMaxWidth())
    LazyColumn(state = listState) {
        items(shown) { stream ->
            PhoneLiveChannelRow(
                s, stream, epg.currentByStreamId[stream.stream_id]?.title, menuFor,
                onClick = {
                    shown.getOrNull(listState.firstVisibleItemIndex)?.let {
                        PhoneRootChannelAnchorChanged(s.channelListAnchors)(
                            category.category_id, it.stream_id to listState.firstVisibleItemScrollOffset,
                        )
                    }
                    s.liveVm.play(stream)
                    s.go(LiveView.ChannelDetail(category, stream.name))
                },
            ) {
                // Each entry closes the menu before acting, so the menu is gone even if the action
                // opens a dialog.
                DropdownMenuItem(text = { Text("Hide channel") }, onClick = {
                    dismiss()
                    s.liveVm.hideChannel(stream, category.category_name)
                })
                DropdownMenuItem(
                    text = { Text("Copy to group") },
                    onClick = CopyChannelToGroupAction(dismiss, CopyChannelToGroupSelected(s.copyChannelToGroupFor), stream),
                )
                PhoneLiveCommonChannelItems(s, stream, dismiss)
                DropdownMenuItem(
                    text = { Text("Hide channels with symbols") },
                    onClick = HideChannelsWithSymbolsAction(dismiss, s.liveVm, stream, s.rootScope, s.snackbar),
                )
                // The "Add EPG source" entry shows only when the stored suggestion is for this
                // stream. The suggestion is filled in by the check that runs on long press.
                s.epgSuggestion.value?.takeIf { it.stream.stream_id == stream.stream_id }?.let { suggestion ->
                    DropdownMenuItem(
                        text = { Text("Add EPG source") },
                        onClick = AddSuggestedEpgSourceAction(dismiss, s.liveVm, suggestion, s.rootScope, s.snackbar),
                    )
                }
            }
        }
    }
}

/** The channel menu entries a group's channels and a user playlist's channels both have. */
@Composable
private fun PhoneLiveCommonChannelItems(s: PhoneLiveState, stream: LiveStreamEntity, dismiss: () -> Unit) {
    DropdownMenuItem(
        text = { Text("Change EPG id") },
        onClick = ChangeChannelIdAction(dismiss, ChangeChannelSelected(s.changeChannelIdFor), stream),
    )
    DropdownMenuItem(
        text = { Text("EPG timezone") },
        onClick = ChangeEpgTimezoneAction(dismiss, PhoneRootChannelEpgOffsetRequest(s.liveVm, s.epgTzChannelFor), stream),
    )
    DropdownMenuItem(
        text = { Text("Add to playlist") },
        onClick = AddChannelToPlaylistAction(dismiss, PlaylistTargetSetter(s.addToPlaylistFor), stream, s.live.value),
    )
    DropdownMenuItem(
        text = { Text("Record") },
        onClick = ManualRecordingAction(dismiss, PhoneRootManualRecordingRequested(s.manualRecordingFor), stream),
    )
}

/** A user playlist's channels, looked up by library and stream id; tap opens the channel's guide. */
@Composable
internal fun PhoneLiveUserPlaylist(s: PhoneLiveState, view: LiveView.UserPlaylistView, query: String) {
    val lists by s.userPlaylistsVm.state.collectAsState()
    // When the playlist is no longer in the state, nothing is drawn for this view.
    val playlist = lists.playlists.firstOrNull { it.id == view.playlistId } ?: return
    val items = playlist.items.filter { it.kind == "live" }
    // Keyed on the live items, so the streams are resolved again only when the playlist's entries
    // change. The result arrives through a callback into resolvedStreams, and until then the rows
    // show the previous contents of that state.
    LaunchedEffect(items) {
        s.liveVm.streamsByLibrary(items.map { it.libraryId to it.itemId }, UserPlaylistResolvedStreamsUpdate(s.resolvedStreams))
    }
    val menuFor = remember { mutableStateOf<LiveStreamEntity?>(null) }
    val dismiss = remember { { menuFor.value = null } }
    val shown = s.resolvedStreams.value.filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
    // The empty message depends on the playlist's items, not on the search results, so a query
    // that matches nothing shows a blank list.
    if (items.isEmpty()) Text("No channels in this playlist yet.", Modifier.padding(16.dp))
    LazyColumn {
        items(shown) { stream ->
            PhoneLiveChannelRow(s, stream, null, menuFor, onClick = {
                s.liveVm.play(stream)
                s.go(LiveView.PlaylistChannelView(view.playlistId, view.playlistName, stream.name))
            }) {
                DropdownMenuItem(
                    text = { Text("Change EPG id") },
                    onClick = UserPlaylistChangeChannelAction(dismiss, ChangeChannelSelected(s.changeChannelIdFor), stream),
                )
                DropdownMenuItem(
                    text = { Text("EPG timezone") },
                    onClick = UserPlaylistChangeEpgTimezoneAction(
                        dismiss, PhoneRootChannelEpgOffsetRequest(s.liveVm, s.epgTzChannelFor), stream,
                    ),
                )
                // The entry to remove is the one whose library and item ids match the stream. If
                // no entry matches, a null is passed on.
                DropdownMenuItem(
                    text = { Text("Remove from playlist") },
                    onClick = UserPlaylistItemRemoveAction(
                        dismiss,
                        items.firstOrNull { it.libraryId == stream.library_id && it.itemId == stream.stream_id },
                        s.userPlaylistsVm,
                        playlist,
                    ),
                )
            }
        }
    }
}

/** One channel row; long press checks for an EPG source suggestion and opens [menu]. */
@Composable
private fun PhoneLiveChannelRow(
    s: PhoneLiveState,
    stream: LiveStreamEntity,
    supporting: String?,
    menuFor: MutableState<LiveStreamEntity?>,
    onClick: () -> Unit,
    menu: @Composable ColumnScope.() -> Unit,
) {
    Box {
        // The EPG suggestion check starts before the menu opens, so the suggestion entry can
        // appear once that check fills in s.epgSuggestion.
        PhoneLiveRow(stream.name, null, supporting, onClick, onLongClick = {
            EpgSuggestionChecker(s.liveVm, stream, s.epgSuggestion).check()
            menuFor.value = stream
        })
        DropdownMenu(expanded = menuFor.value == stream, onDismissRequest = { menuFor.value = null }, content = menu)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhoneLiveRow(
    title: String,
    leading: String?,
    supporting: String? = null,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = leading?.let { { Text(it) } },
        supportingContent = supporting?.let { { Text(it) } },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
    // Every row, group or channel, ends with a divider.
    HorizontalDivider()
}

/** Moves the groups of the selected playlist up and down, then saves their order. */
@Composable
internal fun PhoneLiveReorderGroups(s: PhoneLiveState) {
    // The draft is taken once, when this screen enters composition. Groups with negative ids are
    // left out, so only ids of 0 and above are reordered and saved.
    val draft = remember { mutableStateOf(s.live.value.categories.filter { it.category_id >= 0L }) }
    // Save writes every id in draft order and then goes back to the group list.
    PhoneLiveReorderSave {
        s.liveVm.setCategoryOrder(draft.value.map { it.category_id })
        s.go(LiveView.Groups)
    }
    val rows = draft.value
    LazyColumn {
        items(
            count = rows.size,
            key = ReorderGroupsItemKey({ _, cat -> cat.category_id }, rows),
            contentType = ReorderGroupsContentType(rows),
        ) { index -> with(ReorderGroupsItemContent(rows, draft)) { invoke(index) } }
    }
}

/** Moves the channels of [category] up and down, then saves their order. */
@Composable
internal fun PhoneLiveReorderChannels(s: PhoneLiveState, category: LiveCategoryEntity) {
    val streams = s.live.value.streams
    // The draft is keyed on the stream list, so a new list from the view model replaces the draft
    // and drops any unsaved moves.
    val draft = remember(streams) { mutableStateOf(streams) }
    PhoneLiveReorderSave {
        s.liveVm.setChannelOrder(category.category_id, draft.value.map { it.stream_id })
        // After saving channel order, navigation returns to the group list rather than to the
        // channels of this group.
        s.go(LiveView.Groups)
    }
    LazyColumn {
        items(draft.value.size) { index ->
            val list = draft.value
            // A move removes the item at its index and inserts it at the target. For example,
            // moving index 1 up in [A, B, C] gives [B, A, C], and moving it down gives [A, C, B].
            // The buttons are disabled at the ends, which keeps the target within the list.
            val move = { to: Int -> draft.value = list.toMutableList().apply { add(to, removeAt(index)) } }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(list[index].name, Modifier.weight(1f).padding(vertical = 12.dp))
                IconButton(onClick = { move(index - 1) }, enabled = index > 0) {
                    Icon(Icons.Default.ArrowUpward, contentDescription = "Move up")
                }
                IconButton(onClick = { move(index + 1) }, enabled = index < list.size - 1) {
                    Icon(Icons.Default.ArrowDownward, contentDescription = "Move down")
                }
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun PhoneLiveReorderSave(onSave: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.End) {
        Button(onClick = onSave) { Text("Save order") }
    }
}

/** Copies [stream] into the group the user picks, and says so when allowed. */
@Composable
internal fun PhoneLiveCopyToGroupDialog(s: PhoneLiveState, stream: LiveStreamEntity) {
    val close = { s.copyChannelToGroupFor.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Copy \"${stream.name}\" to group") },
        text = {
            LazyColumn {
                // Targets exclude groups with negative ids and the channel's own group.
                items(s.live.value.categories.filter { it.category_id >= 0L && it.category_id != stream.category_id }) { cat ->
                    ListItem(
                        headlineContent = { Text(cat.category_name) },
                        modifier = Modifier.clickable {
                            // The dialog closes before the copy. The confirmation snackbar appears
                            // only when the license grants the playlist permission; otherwise the
                            // copy happens without one.
                            close()
                            s.liveVm.copyChannelToGroup(stream, cat)
                            if (LicensePermissions.has(LicensePermissions.PLAYLIST)) {
                                s.rootScope.launch { showCopiedSnackbar(s.snackbar, cat) }
                            }
                        },
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = close, content = CancelLabel) },
    )
}
