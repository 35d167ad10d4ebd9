package com.ralrelor.tv.core.settings

import kotlinx.serialization.Serializable

/**
 * A category the user has hidden, stored by id and name.
 */
@Serializable
data class HiddenCategoryEntry(
    val categoryId: Long = 0L,
    val categoryName: String = "",
)
