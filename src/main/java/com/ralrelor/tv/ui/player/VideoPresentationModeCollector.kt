/*
 * Converts each settings snapshot's stored presentation-mode identifier into a
 * VideoPresentationMode and forwards it downstream, emitting one mode per upstream snapshot in the
 * same order.
 */
package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.VideoPresentationMode
import kotlinx.coroutines.flow.FlowCollector

internal class VideoPresentationModeCollector(
    private val downstream: FlowCollector<VideoPresentationMode>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(VideoPresentationMode.fromStorageId(value.videoPresentationMode))
    }
}
