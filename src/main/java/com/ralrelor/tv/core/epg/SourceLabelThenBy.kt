package com.ralrelor.tv.core.epg

import kotlin.comparisons.compareValues

class SourceLabelThenBy(
    private val then: Comparator<EpgChannelPickerEntry>,
) : Comparator<EpgChannelPickerEntry> {
    override fun compare(a: EpgChannelPickerEntry, b: EpgChannelPickerEntry): Int {
        val first = compareValues(a.sourceLabel.lowercase(), b.sourceLabel.lowercase())
        // The source label, compared case-insensitively, groups entries first; the wrapped
        // comparator orders entries within a group.
        if (first != 0) return first
        return then.compare(a, b)
    }
}
