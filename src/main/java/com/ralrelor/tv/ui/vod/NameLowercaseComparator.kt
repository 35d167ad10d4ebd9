/*
 * Orders movies by name ignoring letter case, by comparing lowercased names; both entries must be
 * non-null.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

internal class NameLowercaseComparator :
    Comparator<VodStreamEntity> {
    override fun compare(
        o1: VodStreamEntity?,
        o2: VodStreamEntity?,
    ): Int =
        compareValues(
            o1!!.name.lowercase(),
            o2!!.name.lowercase(),
        )
}
