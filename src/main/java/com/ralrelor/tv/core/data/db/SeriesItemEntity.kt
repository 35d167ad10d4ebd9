/*
 * Room table of series rows; the composite key lets one series id occur once per library.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Composite indices lead with library and category, then release day or rating, so rows filtered
 * on that prefix can be read back in that order.
 */
@Entity(
    tableName = "series_items",
    primaryKeys = ["library_id", "series_id"],
    indices = [
        Index(value = ["library_id"]),
        Index(value = ["category_id"]),
        Index(value = ["library_id", "category_id", "release_epoch_day"]),
        Index(value = ["library_id", "category_id", "rating"]),
    ],
)
data class SeriesItemEntity(
    val library_id: String,
    val series_id: Long,
    val name: String,
    val cover: String?,
    val category_id: Long?,
    val plot: String?,
    val raw_json: String = "",
    val sort_order: Int = 0,
    val release_epoch_day: Long? = null,
    val rating: Double? = null,
)
