/*
 * Room row for one movie in a library's catalog. It is keyed by library_id plus stream_id, so the
 * same stream id can appear in several libraries.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "vod_streams",
    primaryKeys = ["library_id", "stream_id"],
    indices = [
        Index(value = ["library_id"]),
        Index(value = ["category_id"]),
        Index(value = ["library_id", "category_id", "release_epoch_day"]),
        Index(value = ["library_id", "category_id", "rating"]),
    ],
)
data class VodStreamEntity(
    @ColumnInfo(name = "library_id") val library_id: String,
    @ColumnInfo(name = "stream_id") val stream_id: Long,
    val name: String,
    val stream_icon: String?,
    val category_id: Long?,
    val container_extension: String?,
    val direct_source: String?,
    val raw_json: String = "",
    @ColumnInfo(name = "sort_order", defaultValue = "0") val sort_order: Int = 0,
    @ColumnInfo(name = "release_epoch_day") val release_epoch_day: Long? = null,
    val rating: Double? = null
)
