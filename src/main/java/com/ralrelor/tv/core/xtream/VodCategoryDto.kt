/*
 * Holds one VOD category's id, its name and its sort position.
 */
package com.ralrelor.tv.core.xtream

data class VodCategoryDto(
    val categoryId: Long,
    val name: String,
    val sortOrder: Int
)
