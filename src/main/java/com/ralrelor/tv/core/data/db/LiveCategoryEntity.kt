package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Category ids are unique only within a library. Deleting a library row cascades to its categories
 * here.
 */
@Entity(
    tableName = "live_category",
    primaryKeys = ["library_id", "category_id"],
    foreignKeys = [
        ForeignKey(
            entity = LibraryEntity::class,
            parentColumns = ["id"],
            childColumns = ["library_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("library_id")],
)
data class LiveCategoryEntity(
    val library_id: String,
    val category_id: Long,
    val category_name: String,
    val sort_order: Int = 0,
)
