/*
 * Chains a base comparator with a tie-break on lowercased names; a nonzero base result is returned
 * untouched.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

internal class ThenByNameSecondComparator(private val base: Comparator<VodStreamEntity>) :
    Comparator<VodStreamEntity> {
    override fun compare(
        a: VodStreamEntity?,
        b: VodStreamEntity?,
    ): Int {
        val c = base.compare(a, b)
        return if (c != 0) {
            c
        } else {
            // For example, when the base returns 0 for "Zoo" and "apple", "apple" sorts first once
            // both names are lowercased.
            compareValues(
                a!!.name.lowercase(),
                b!!.name.lowercase(),
            )
        }
    }
}
