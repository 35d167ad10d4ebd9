/*
 * Callback that writes each received list of stream rows into a shared state, replacing the
 * previous list so that readers recompose.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveStreamEntity

internal class UserPlaylistResolvedStreamsUpdate(
    private val resolvedStreams: MutableState<List<LiveStreamEntity>>,
) : (List<LiveStreamEntity>) -> Unit {
    override fun invoke(rows: List<LiveStreamEntity>) {
        resolvedStreams.value = rows
    }
}
