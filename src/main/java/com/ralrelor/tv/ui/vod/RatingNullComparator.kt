package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

// Movies with a rating sort before those without one.
internal class RatingNullComparator :
    Comparator<VodStreamEntity> {
    /**
     * False orders before true; two rated or two unrated movies compare as 0.
     */
    override fun compare(
        o1: VodStreamEntity?,
        o2: VodStreamEntity?,
    ): Int = compareValues(o1!!.rating == null, o2!!.rating == null)
}
