package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.State
import com.ralrelor.tv.ui.live.EpgViewModel
import com.ralrelor.tv.ui.live.LiveUiState

/** Bulk EPG loader for the current live stream list. */
internal class PhoneRootLoadCategoryEpg(
    private val epgVm: EpgViewModel,
    private val liveState: State<LiveUiState>,
) : () -> Unit {
    override fun invoke() {
        // Streams are read on each call, so the latest list is always loaded.
        epgVm.loadForCategory(liveState.value.streams)
    }
}
