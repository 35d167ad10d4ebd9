/*
 * Supplies the stream name as the last compareBy key, ordering equal-ranked failover candidates
 * lexicographically.
 */
package com.ralrelor.tv.core.xtream

import com.ralrelor.tv.core.data.db.LiveStreamEntity

/** Deterministic final tie-break. */
internal object FailoverNameKey : (LiveStreamEntity) -> Comparable<*>? {
    override fun invoke(it: LiveStreamEntity): Comparable<*>? {
        return it.name
    }
}
