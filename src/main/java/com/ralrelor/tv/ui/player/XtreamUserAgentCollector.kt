/*
 * Turns a settings flow into a user-agent flow by forwarding each AppSettings value's
 * xtreamUserAgent to the wrapped collector.
 */
package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class XtreamUserAgentCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value.xtreamUserAgent)
    }
}
