/*
 * Renders the phone Live TV section. One PhoneLiveState is built per set of ViewModels and passed
 * to whichever view liveView.value names, so every view and the dialogs share the same
 * pending-dialog states and the same navigation callback. The search text is used only while
 * search is active, and it is trimmed first. The two channel-guide views find their channel by
 * name, among the resolved playlist streams or the live UI state's streams, and draw nothing when
 * no name matches.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.EpgSourceSuggestion
import com.ralrelor.tv.ui.live.EpgViewModel
import com.ralrelor.tv.ui.live.LiveUiState
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.playlists.UserPlaylistsViewModel
import kotlinx.coroutines.CoroutineScope

/** The Live TV section, per [liveView]: groups, channels, guide, programme detail, reorder and user-playlist views. */
@Composable
internal fun PhoneLiveSection(
    liveVm: LiveViewModel,
    epgVm: EpgViewModel,
    userPlaylistsVm: UserPlaylistsViewModel,
    live: State<LiveUiState>,
    liveView: MutableState<LiveView>,
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
    inlineVideoBounds: MutableState<Rect?>,
    snackbar: SnackbarHostState,
    rootScope: CoroutineScope,
) {
    // Keyed on the three ViewModels only, so the other arguments are captured at the first
    // composition and kept until one of those ViewModels changes.
    val s = remember(liveVm, epgVm, userPlaylistsVm) {
        PhoneLiveState(
            liveVm, epgVm, userPlaylistsVm, live, liveView, addToPlaylistFor, inlineVideoBounds, snackbar, rootScope,
            LiveViewChangeAction(liveView, searchActive, searchQuery),
        )
    }
    // An inactive search passes an empty string even if searchQuery still holds text; with search
    // active, "  news " becomes "news".
    val query = if (searchActive.value) searchQuery.value.trim() else ""
    Column(Modifier.fillMaxSize()) {
        // The live state's error, when there is one, shows above whichever view is current.
        live.value.error?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
        }
        // The guide views take the first stream whose name equals the view's streamName, so of two
        // channels with the same name the first one wins; with no match, only the error line is
        // drawn.
        when (val view = liveView.value) {
            LiveView.Groups -> PhoneLiveGroups(s, query)
            LiveView.ReorderGroups -> PhoneLiveReorderGroups(s)
            is LiveView.Channels -> PhoneLiveChannels(s, view.category, query)
            is LiveView.ReorderChannels -> PhoneLiveReorderChannels(s, view.category)
            is LiveView.UserPlaylistView -> PhoneLiveUserPlaylist(s, view, query)
            is LiveView.PlaylistChannelView ->
                s.resolvedStreams.value.firstOrNull { it.name == view.streamName }?.let { PhoneLiveChannelGuide(s, it, view) }
            is LiveView.ChannelDetail ->
                live.value.streams.firstOrNull { it.name == view.streamName }?.let { PhoneLiveChannelGuide(s, it, view) }
            is LiveView.ProgrammeDetail -> PhoneLiveProgramme(s, view)
        }
    }
    // The dialogs are composed after the view column and read their pending targets from the same
    // PhoneLiveState.
    PhoneLiveDialogs(s)
}

/** What the Live section's views share: the ViewModels, the root's states and the pending dialogs. */
internal class PhoneLiveState(
    val liveVm: LiveViewModel,
    val epgVm: EpgViewModel,
    val userPlaylistsVm: UserPlaylistsViewModel,
    val live: State<LiveUiState>,
    val liveView: MutableState<LiveView>,
    val addToPlaylistFor: MutableState<AddToPlaylistTarget?>,
    val inlineVideoBounds: MutableState<Rect?>,
    val snackbar: SnackbarHostState,
    val rootScope: CoroutineScope,
    /** Moves the section to another view. */
    val go: (LiveView) -> Unit,
) {
    /** The channels of the user playlist on screen, looked up by library and stream id. */
    val resolvedStreams = mutableStateOf<List<LiveStreamEntity>>(emptyList())
    /** Per category: the first channel shown and its scroll offset, to come back to the same place. */
    val channelListAnchors = mutableStateOf<Map<Long, Pair<Long, Int>>>(emptyMap())
    /**
     * Pending-dialog targets, one state per action, each starting at null.
     */
    val iconFor = mutableStateOf<LiveCategoryEntity?>(null)
    val changeChannelIdFor = mutableStateOf<LiveStreamEntity?>(null)
    val copyChannelToGroupFor = mutableStateOf<LiveStreamEntity?>(null)
    val manualRecordingFor = mutableStateOf<LiveStreamEntity?>(null)
    val programmeRecordingFor = mutableStateOf<ProgrammeRecordingRequest?>(null)
    val recordingAlternateAvailable = mutableStateOf(false)
    /**
     * These pair a channel or a group with a Double; both start at null.
     */
    val epgTzChannelFor = mutableStateOf<Pair<LiveStreamEntity, Double>?>(null)
    val epgTzCategoryFor = mutableStateOf<Pair<LiveCategoryEntity, Double>?>(null)
    /** The EPG source the long-press check found for a channel. */
    val epgSuggestion = mutableStateOf<EpgSourceSuggestion?>(null)
}
