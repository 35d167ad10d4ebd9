/*
 * Narrows each settings snapshot to its prefer-software-decoder flag and forwards it downstream,
 * one value per upstream emission.
 */
package com.ralrelor.tv.ui.player

import com.ralrelor.tv.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class PreferSoftwareDecoderCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(value.preferSoftwareDecoder)
    }
}
