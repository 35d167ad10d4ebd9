/*
 * Orders live streams by name without regard to case, lowercasing with Locale.ROOT so results
 * don't shift with device language.
 */
package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.data.db.LiveStreamEntity
import java.util.Locale

internal class SearchStreamsNameComparator<T> : Comparator<LiveStreamEntity> {
    override fun compare(a: LiveStreamEntity, b: LiveStreamEntity) =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
