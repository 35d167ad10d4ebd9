/*
 * Callback that asks LiveViewModel to resolve a channel's EPG offset, with
 * PhoneRootChannelEpgOffsetResolved storing the channel and offset in epgTzChannelFor.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity
import com.ralrelor.tv.ui.live.LiveViewModel

internal class PhoneRootChannelEpgOffsetRequest(
    private val liveVm: LiveViewModel,
    private val epgTzChannelFor: MutableState<Pair<LiveStreamEntity, Double>?>,
) : (LiveStreamEntity) -> Unit {
    override fun invoke(stream: LiveStreamEntity) {
        liveVm.resolveChannelEpgOffset(stream, PhoneRootChannelEpgOffsetResolved(stream, epgTzChannelFor))
    }
}
