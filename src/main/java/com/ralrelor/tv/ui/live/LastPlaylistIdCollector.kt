/*
 * Forwards each emitted AppSettings downstream as its lastPlaylistId, which may be null, one
 * downstream emission per settings value.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal class LastPlaylistIdCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value.lastPlaylistId)
    }
}
