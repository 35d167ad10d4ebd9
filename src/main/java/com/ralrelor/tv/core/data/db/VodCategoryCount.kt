/*
 * Count per category id, where the category id may be null.
 */
package com.ralrelor.tv.core.data.db

data class VodCategoryCount(
    val categoryId: Long?,
    val count: Int,
)
