/*
 * Puts series with a release day before those without one; only nullness is compared, so dated
 * items tie with each other.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesItemEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeriesReleaseDayComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int = compareValues(
        (left as SeriesItemEntity).release_epoch_day == null,
        (right as SeriesItemEntity).release_epoch_day == null,
    )
}
