package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

// Movies with a release day sort before those without one.
internal class ReleaseDayNullComparator : Comparator<VodStreamEntity> {
    /**
     * False orders before true, so dated movies come first; null movies throw.
     */
    override fun compare(
        o1: VodStreamEntity?,
        o2: VodStreamEntity?,
    ): Int = compareValues(o1!!.release_epoch_day == null, o2!!.release_epoch_day == null)
}
