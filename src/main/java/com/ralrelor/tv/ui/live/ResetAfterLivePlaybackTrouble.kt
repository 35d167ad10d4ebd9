package com.ralrelor.tv.ui.live

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun resetAfterLivePlaybackTrouble(model: LiveViewModel) {
    // Cancelling the calling job during this wait leaves the trouble message in place.
    delay(MAX_CONN_BANNER_MS)
    // Clear the playback trouble notice after a minute.
    model._state.update { it.copy(maxConnectionsWarning = null) }
}
