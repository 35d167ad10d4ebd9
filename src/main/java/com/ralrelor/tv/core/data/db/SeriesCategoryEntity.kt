/*
 * Stores one series category per library and category id, the composite key blocking duplicates,
 * with a separate library_id index and sort_order defaulting to 0.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "series_categories",
    primaryKeys = ["library_id", "category_id"],
    indices = [Index(value = ["library_id"])],
)
data class SeriesCategoryEntity(
    @ColumnInfo(name = "library_id") val library_id: String,
    @ColumnInfo(name = "category_id") val category_id: Long,
    @ColumnInfo(name = "category_name") val category_name: String,
    @ColumnInfo(name = "sort_order", defaultValue = "0") val sort_order: Int = 0,
)
