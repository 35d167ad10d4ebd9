package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveCategoryEntity

/** Stores the resolved EPG timezone offset together with its category. */
internal class PhoneRootCategoryEpgOffsetResolved(
    private val cat: LiveCategoryEntity,
    private val epgTzCategoryFor: MutableState<Pair<LiveCategoryEntity, Double>?>,
) : (Double) -> Unit {
    /**
     * The category is kept beside the offset so the result stays tied to the category it was
     * resolved for.
     */
    override fun invoke(it: Double) {
        epgTzCategoryFor.value = cat to it
    }
}
