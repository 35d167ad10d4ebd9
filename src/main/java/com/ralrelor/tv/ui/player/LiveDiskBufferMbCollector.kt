/*
 * Narrows each settings snapshot to its effective live disk buffer size in megabytes and forwards
 * exactly one value downstream per emission.
 */
package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class LiveDiskBufferMbCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.liveDiskBufferMbEffective())
    }
}
