package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Flow that maps each upstream [AppSettings] to its last playlist id.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal class LastPlaylistIdFlow(
    private val flow: Flow<AppSettings>
) : Flow<String?> {
    /**
     * Each collect subscribes to the upstream again, and repeated equal ids are passed on
     * unfiltered.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastPlaylistIdCollector(collector))
    }
}
