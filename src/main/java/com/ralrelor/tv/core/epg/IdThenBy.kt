/*
 * Orders picker entries by a wrapped comparator and breaks its ties by entry id.
 */
package com.ralrelor.tv.core.epg

import kotlin.comparisons.compareValues

class IdThenBy(
    private val then: Comparator<EpgChannelPickerEntry>,
) : Comparator<EpgChannelPickerEntry> {
    override fun compare(a: EpgChannelPickerEntry, b: EpgChannelPickerEntry): Int {
        val first = then.compare(a, b)
        if (first != 0) return first
        // Lowercasing first makes ids that differ only in letter case compare as equal.
        return compareValues(a.id.lowercase(), b.id.lowercase())
    }
}
