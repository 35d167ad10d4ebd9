/*
 * Callback that stores a loaded series row in a shared accumulator under its playlist item's
 * library:item key, then publishes the accumulator to resolvedDelegate.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.SeriesItemEntity
import com.ralrelor.tv.core.settings.UserPlaylistItem

internal class UserPlaylistSeriesEntityCollector(
    private val acc: MutableMap<String, SeriesItemEntity>,
    private val item: UserPlaylistItem,
    private val resolvedDelegate: MutableState<Map<String, SeriesItemEntity>>,
) : Function1<SeriesItemEntity, Unit> {
    override fun invoke(row: SeriesItemEntity) {
        acc[item.libraryId + ":" + item.itemId] = row
        // Publishes a copy rather than acc itself, so later writes to acc don't change a map
        // readers already hold.
        resolvedDelegate.value = acc.toMap()
    }
}
