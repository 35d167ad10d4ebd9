package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.State
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.EpgViewModel
import com.ralrelor.tv.ui.live.LiveUiState

/** Phone-root EPG loader for the selected channel and the current stream list. */
internal class PhoneRootLoadEpg(
    private val epgVm: EpgViewModel,
    private val stream: LiveStreamEntity,
    private val liveState: State<LiveUiState>,
) : () -> Unit {
    override fun invoke() {
        epgVm.loadForChannel(stream)
        // Streams are read from liveState on each call, so this uses the current list, not the one
        // at construction.
        epgVm.loadForCategory(liveState.value.streams)
    }
}
