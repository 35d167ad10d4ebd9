/*
 * Callback that writes the chosen channel into a shared nullable Compose state, replacing any
 * earlier value so readers recompose.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class CopyChannelToGroupSelected(
    private val copyChannelToGroupFor: MutableState<LiveStreamEntity?>,
) : (LiveStreamEntity) -> Unit {
    override fun invoke(channel: LiveStreamEntity) {
        copyChannelToGroupFor.value = channel
    }
}
