package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel

/**
 * Back navigation for the current section. For Live we go one step up the
 * content hierarchy; Groups is the floor and stays where it is.
 *
 * Live hierarchy: ProgrammeDetail → its opener; ChannelDetail → Channels;
 * PlaylistChannelView → its UserPlaylistView; Channels (clearing the selected
 * category) / UserPlaylistView / ReorderGroups / ReorderChannels → Groups.
 *
 * Movies/Series delegate to the VM's goBack().
 */
internal class PhoneRootBackAction(
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
    private val sectionState: MutableState<PhoneSection>,
    private val liveViewState: MutableState<LiveView>,
) : () -> Unit {
    /**
     * Back is handled per section; sections other than Live, Movies and Series ignore it.
     */
    override fun invoke() {
        when (readSection(sectionState)) {
            // The inner when has no else, so a new LiveView case will not compile until it is
            // given a back target here.
            PhoneSection.Live -> writeLiveView(liveViewState, when (val live = readLiveView(liveViewState)) {
                is LiveView.ProgrammeDetail -> live.backTo
                is LiveView.ChannelDetail -> LiveView.Channels(live.category)
                is LiveView.ReorderChannels -> LiveView.Groups
                is LiveView.PlaylistChannelView -> LiveView.UserPlaylistView(live.playlistId, live.playlistName)
                is LiveView.Channels -> {
                    // Leaving Channels also clears the category in the view model; ChannelDetail
                    // keeps its category because it returns to Channels.
                    liveVm.selectCategory(null); LiveView.Groups
                }
                is LiveView.UserPlaylistView -> LiveView.Groups
                LiveView.ReorderGroups -> LiveView.Groups
                // Groups is the floor, so back rewrites the same value.
                LiveView.Groups -> LiveView.Groups
            })
            PhoneSection.Movies -> moviesVm.goBack()
            PhoneSection.Series -> seriesVm.goBack()
            else -> Unit
        }
    }
}
