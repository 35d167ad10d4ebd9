/*
 * Settings transform storing an hour-based EPG timezone offset for one category, keyed by library,
 * playlist and category id.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.EpgTimezoneOffsets

internal class SetCategoryEpgOffsetUpdate(
    private val libraryId: String,
    private val playlistId: String,
    private val categoryId: Long,
    private val hours: Double,
) : (AppSettings) -> AppSettings {
    /**
     * Only the category offsets map changes; every other settings field is copied over.
     */
    override fun invoke(current: AppSettings) = current.copy(
        epgCategoryTimezoneOffsets = EpgTimezoneOffsets.withCategoryOffset(
            current.epgCategoryTimezoneOffsets,
            libraryId,
            playlistId,
            categoryId,
            hours,
        ),
    )
}
