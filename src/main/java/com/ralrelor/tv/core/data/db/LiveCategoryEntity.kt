package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Category ids are unique only within a library.
 */
@Entity(
    tableName = "live_categories",
    primaryKeys = ["library_id", "category_id"],
    indices = [Index("library_id")],
)
data class LiveCategoryEntity(
    val library_id: String,
    val category_id: Long,
    val category_name: String,
    val sort_order: Int = 0,
)
