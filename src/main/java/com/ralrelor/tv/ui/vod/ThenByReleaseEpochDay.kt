/*
 * Breaks ties of a previous comparator by release day, newest first.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.SeriesItemEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ThenByReleaseEpochDay<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c0 = previous.compare(a, b)
        if (c0 != 0) return c0
        // Arguments are swapped, so day 19000 sorts before 18000, and a null day sorts last.
        return compareValues((b as SeriesItemEntity).release_epoch_day, (a as SeriesItemEntity).release_epoch_day)
    }
}
