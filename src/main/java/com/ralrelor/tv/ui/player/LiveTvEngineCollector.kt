/*
 * Maps each settings snapshot to a live TV engine by decoding its stored identifier, then forwards
 * that engine downstream, one value per upstream emission.
 */
package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.LiveTvEngine
import kotlinx.coroutines.flow.FlowCollector

internal class LiveTvEngineCollector(
    private val downstream: FlowCollector<LiveTvEngine>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(LiveTvEngine.fromStorageId(value.liveTvEngine))
    }
}
