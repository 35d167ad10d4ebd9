/*
 * Immutable per-playlist grouping of hidden categories, hidden channels and category order,
 * labelled by account.
 */
package com.ralrelor.tv.ui.settings

import com.ralrelor.tv.core.settings.HiddenCategoryEntry
import com.ralrelor.tv.core.settings.HiddenChannelEntry

data class GroupLayoutBlock(
    val playlistId: String,
    val libraryId: String,
    val accountLabel: String,
    val hiddenCategories: List<HiddenCategoryEntry>,
    val hiddenChannels: List<HiddenChannelEntry>,
    val orderedCategoryIds: List<Long>
)
