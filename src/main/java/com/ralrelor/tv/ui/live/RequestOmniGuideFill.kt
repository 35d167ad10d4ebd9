/*
 * Asks the EPG fallback to fill missing guide data for a category's streams. If it did, the guide
 * refresh counter in the live state goes up.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.core.epg.RalreLorEpgFallback
import kotlinx.coroutines.flow.update

internal suspend fun requestOmniGuideFill(
    ralreLorEpgFallback: RalreLorEpgFallback,
    playlistId: String?,
    categoryId: Long,
    streams: List<LiveStreamEntity>,
    groupKey: String?,
    model: LiveViewModel
) {
    val filled = ralreLorEpgFallback.maybeFillMissingGuide(
        playlistId = playlistId,
        categoryId = categoryId,
        streams = streams,
        groupKey = groupKey
    )
    if (!filled) return
    val s = model._state.value
    // The counter is only bumped if the same category and playlist are still selected, because the
    // selection may have changed during the fill.
    if (s.selectedCategoryId == categoryId && s.selectedPlaylistId == playlistId) {
        model._state.update { it.copy(guideRefreshEpoch = it.guideRefreshEpoch + 1) }
    }
}
