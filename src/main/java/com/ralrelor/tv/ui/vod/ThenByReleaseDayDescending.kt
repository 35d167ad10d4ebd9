/*
 * Adds a tie-break after a base comparator that puts the largest release_epoch_day first.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

internal class ThenByReleaseDayDescending(private val base: Comparator<VodStreamEntity>) :
    Comparator<VodStreamEntity> {
    override fun compare(
        a: VodStreamEntity?,
        b: VodStreamEntity?,
    ): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        // Swapped arguments give descending order, and a null release day compares below any day,
        // so those movies go last.
        return compareValues(b!!.release_epoch_day, a!!.release_epoch_day)
    }
}
