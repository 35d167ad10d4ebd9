/*
 * Open callback that calls onOpen with the row captured at construction, and does nothing when
 * that row was null.
 */
package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.SeriesItemEntity

internal class UserPlaylistSeriesOpenAction(
    private val row: SeriesItemEntity?,
    private val onOpen: (SeriesItemEntity) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        val entity = row
        if (entity != null) onOpen(entity)
    }
}
