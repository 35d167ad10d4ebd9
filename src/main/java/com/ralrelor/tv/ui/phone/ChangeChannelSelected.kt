/*
 * Callback that stores the selected channel in a shared nullable Compose state, replacing whatever
 * channel it held before.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class ChangeChannelSelected(
    private val changeChannelIdFor: MutableState<LiveStreamEntity?>,
) : (LiveStreamEntity) -> Unit {
    override fun invoke(channel: LiveStreamEntity) {
        changeChannelIdFor.value = channel
    }
}
