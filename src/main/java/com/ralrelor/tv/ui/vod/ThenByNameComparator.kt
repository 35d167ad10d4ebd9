/*
 * Wraps a base comparator and breaks its ties by case-insensitive name, so movies the base ranks
 * equally come out in alphabetical order.
 */
package com.ralrelor.tv.ui.vod

import com.ralrelor.tv.core.data.db.VodStreamEntity

internal class ThenByNameComparator(private val base: Comparator<VodStreamEntity>) :
    Comparator<VodStreamEntity> {
    override fun compare(
        a: VodStreamEntity?,
        b: VodStreamEntity?,
    ): Int {
        val c = base.compare(a, b)
        return if (c != 0) {
            c
        } else {
            // Both names are lowercased first, so "alien" and "Alien" tie; non-null entries are
            // required here.
            compareValues(
                a!!.name.lowercase(),
                b!!.name.lowercase(),
            )
        }
    }
}
