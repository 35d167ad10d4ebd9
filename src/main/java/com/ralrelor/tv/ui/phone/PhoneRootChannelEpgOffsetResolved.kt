package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity

/** Stores the resolved EPG timezone offset together with its channel. */
internal class PhoneRootChannelEpgOffsetResolved(
    private val stream: LiveStreamEntity,
    private val epgTzChannelFor: MutableState<Pair<LiveStreamEntity, Double>?>,
) : (Double) -> Unit {
    /**
     * The stream is kept beside the offset so the result stays tied to the channel it was resolved
     * for.
     */
    override fun invoke(it: Double) {
        epgTzChannelFor.value = stream to it
    }
}
