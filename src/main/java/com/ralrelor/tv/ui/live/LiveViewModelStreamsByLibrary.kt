package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import kotlin.Pair

/** Loads the streams for [keys] and hands them to [onReady]. */
internal suspend inline fun loadStreamsByLibrary(
    viewModel: LiveViewModel,
    onReady: (List<LiveStreamEntity>) -> Unit,
    keys: List<Pair<String, Long>>,
) {
    // The whole list is fetched first, then onReady runs once with it.
    onReady(viewModel.liveRepository.getStreamsByLibrary(keys))
}
