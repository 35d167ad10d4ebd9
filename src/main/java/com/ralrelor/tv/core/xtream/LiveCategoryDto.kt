package com.ralrelor.tv.core.xtream

/** A live category. */
data class LiveCategoryDto(val categoryId: Long, val name: String, val sortOrder: Int)
