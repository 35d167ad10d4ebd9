/*
 * Callback that, for a tapped live category, asks LiveViewModel to resolve that category's EPG
 * offset, with PhoneRootCategoryEpgOffsetResolved storing the category and offset in
 * epgTzCategoryFor.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.runtime.MutableState
import com.ralrelor.tv.core.data.db.LiveCategoryEntity
import com.ralrelor.tv.ui.live.LiveUiState
import com.ralrelor.tv.ui.live.LiveViewModel

internal class PhoneRootCategoryEpgOffsetRequest(
    private val liveVm: LiveViewModel,
    private val live: androidx.compose.runtime.State<LiveUiState>,
    private val epgTzCategoryFor: MutableState<Pair<LiveCategoryEntity, Double>?>,
) : (LiveCategoryEntity) -> Unit {
    override fun invoke(cat: LiveCategoryEntity) {
        // The selected playlist id is read from live state at call time, not when the callback is
        // built.
        liveVm.resolveCategoryEpgOffset(
            cat.library_id,
            live.value.selectedPlaylistId ?: "",
            cat.category_id,
            PhoneRootCategoryEpgOffsetResolved(cat, epgTzCategoryFor),
        )
    }
}
