package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/** Sort key for failover sources: streams of the current library sort after those of other libraries. */
internal class FailoverLibraryMatch(private val currentLib: String) : (LiveStreamEntity) -> Comparable<*>? {
    override fun invoke(it: LiveStreamEntity): Comparable<*>? {
        // Other libraries map to 0 and the current one to 1, so ascending order puts other
        // libraries first.
        return if (it.library_id == currentLib) 1 else 0
    }
}
