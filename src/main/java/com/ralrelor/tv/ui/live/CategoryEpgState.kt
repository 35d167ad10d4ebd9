package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.EpgProgramEntity

/**
 * EPG state for a category.
 *
 * [hourWindows] maps a window index to programmes grouped by id.
 */
data class CategoryEpgState(
    val loading: Boolean = false,
    val hourWindows: Map<Int, Map<Long, List<EpgProgramEntity>>> = emptyMap(),
    val anchorUtc: Long = 0L,
    val loadedWindowCount: Int = 0,
    val currentByStreamId: Map<Long, EpgProgramEntity> = emptyMap(),
) {
    /** Window at index 0, or empty when not present. */
    val nextHour: Map<Long, List<EpgProgramEntity>> get() = hourWindows[0].orEmpty()
}
