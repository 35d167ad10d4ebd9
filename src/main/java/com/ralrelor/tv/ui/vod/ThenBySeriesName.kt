/*
 * Chains a tiebreak onto an existing comparator, ordering elements by lowercase series name only
 * when the previous comparator reports them equal.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesItemEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ThenBySeriesName<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c0 = previous.compare(a, b)
        if (c0 != 0) return c0
        // Lowercasing makes "Alpha" and "alpha" compare as 0, so their relative order stays
        // undecided.
        return compareValues((a as SeriesItemEntity).name.lowercase(), (b as SeriesItemEntity).name.lowercase())
    }
}
