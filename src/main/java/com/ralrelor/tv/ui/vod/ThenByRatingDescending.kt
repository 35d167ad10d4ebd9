/*
 * Adds a highest-rating-first tie-break after a base comparator.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

internal class ThenByRatingDescending(private val base: Comparator<VodStreamEntity>) :
    Comparator<VodStreamEntity> {
    override fun compare(
        a: VodStreamEntity?,
        b: VodStreamEntity?,
    ): Int {
        val c = base.compare(a, b)
        return if (c != 0) {
            c
        } else {
            // The arguments are swapped to sort descending, and compareValues ranks null below any
            // value, so unrated movies end last: 9, then 7, then null.
            compareValues(
                b!!.rating,
                a!!.rating,
            )
        }
    }
}
