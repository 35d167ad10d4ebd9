/*
 * Puts series that have a rating before those without one; only nullness is compared, not the
 * rating value.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesItemEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeriesRatingComparator<T> : Comparator<T> {
    /**
     * compareValues(false, true) is negative, so a rated left sorts first; a T that is not a
     * SeriesItemEntity throws ClassCastException.
     */
    override fun compare(left: T, right: T): Int = compareValues(
        (left as SeriesItemEntity).rating == null,
        (right as SeriesItemEntity).rating == null,
    )
}
