/*
 * Holds a series category's id, name and sort order as plain data.
 */
package com.ralrelor.tv.core.xtream

data class SeriesCategoryDto(
    val categoryId: Long,
    val name: String,
    val sortOrder: Int,
)
