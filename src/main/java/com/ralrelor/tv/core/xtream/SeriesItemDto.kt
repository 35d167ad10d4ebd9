/*
 * Carries one series listing entry, keeping the raw JSON text beside the parsed fields and a sort
 * position.
 */
package com.ralrelor.tv.core.xtream

data class SeriesItemDto(
    val seriesId: Long,
    val name: String,
    val cover: String?,
    val categoryId: Long?,
    val plot: String?,
    val rawJson: String,
    val sortOrder: Int
)
