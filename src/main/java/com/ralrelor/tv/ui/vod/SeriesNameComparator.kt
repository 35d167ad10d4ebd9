/*
 * Compares series items alphabetically by lowercased name.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesItemEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SeriesNameComparator<T> : Comparator<T> {
    /**
     * Each argument must be a SeriesItemEntity, or the cast throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as SeriesItemEntity).name.lowercase(), (b as SeriesItemEntity).name.lowercase())
}
