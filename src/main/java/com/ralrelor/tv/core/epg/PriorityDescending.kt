/*
 * Orders picker entries with the highest priority first by swapping the arguments to
 * compareValues.
 */
package com.ralrelor.tv.core.epg

import kotlin.comparisons.compareValues

class PriorityDescending : Comparator<EpgChannelPickerEntry> {
    override fun compare(a: EpgChannelPickerEntry, b: EpgChannelPickerEntry) =
        compareValues(b.priority, a.priority)
}
