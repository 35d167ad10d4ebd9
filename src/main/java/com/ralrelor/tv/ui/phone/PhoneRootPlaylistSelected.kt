package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.ui.live.LiveViewModel

/**
 * Switches to the selected playlist when the id is neither null nor blank.
 */
internal class PhoneRootPlaylistSelected(
    private val liveVm: LiveViewModel,
) : (String?) -> Unit {
    override fun invoke(pid: String?) {
        // Null, empty or whitespace-only ids are ignored, so the current playlist stays.
        if (!pid.isNullOrBlank()) liveVm.selectPlaylist(pid)
    }
}
