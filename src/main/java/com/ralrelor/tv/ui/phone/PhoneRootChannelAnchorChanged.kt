/*
 * Callback that records the latest channel-list anchor per category id by assigning a new map that
 * replaces any earlier entry.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState

internal class PhoneRootChannelAnchorChanged(
    private val channelListAnchors: MutableState<Map<Long, Pair<Long, Int>>>,
) : (Long, Pair<Long, Int>) -> Unit {
    override fun invoke(
        categoryId: Long,
        anchor: Pair<Long, Int>,
    ) {
        channelListAnchors.value = channelListAnchors.value + (categoryId to anchor)
    }
}
