package com.ralrelor.tv.core.epg

import kotlin.comparisons.compareValues

class SourceLabelThenBy(
    private val then: Comparator<EpgChannelPickerEntry>,
) : Comparator<EpgChannelPickerEntry> {
    override fun compare(a: EpgChannelPickerEntry, b: EpgChannelPickerEntry): Int {
        val first = then.compare(a, b)
        // The source label, compared case-insensitively, only breaks ties left by the wrapped
        // comparator.
        if (first != 0) return first
        return compareValues(a.sourceLabel.lowercase(), b.sourceLabel.lowercase())
    }
}
