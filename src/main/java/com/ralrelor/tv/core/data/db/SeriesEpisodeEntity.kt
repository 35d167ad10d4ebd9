/*
 * Holds one episode row per library, series and episode id, carrying season and episode numbers,
 * title, optional container extension and direct source, and a sort order.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Keyed by library, series and episode id; the indices serve the per-series episode lookups.
 */
@Entity(
    tableName = "series_episodes",
    primaryKeys = ["library_id", "series_id", "episode_id"],
    indices = [
        Index(value = ["library_id", "series_id"]),
        Index(value = ["series_id"]),
    ],
)
/**
 * The defaultValue entries become SQL column defaults, so an insert that omits direct_source
 * stores NULL and one that omits sort_order stores 0; the Kotlin default covers sort_order alone.
 */
data class SeriesEpisodeEntity(
    @ColumnInfo(name = "library_id") val library_id: String,
    @ColumnInfo(name = "series_id") val series_id: Long,
    @ColumnInfo(name = "episode_id") val episode_id: Long,
    @ColumnInfo(name = "season_number") val season_number: Int,
    @ColumnInfo(name = "episode_num") val episode_num: Int,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "container_extension") val container_extension: String?,
    @ColumnInfo(name = "direct_source", defaultValue = "NULL") val direct_source: String?,
    @ColumnInfo(name = "sort_order", defaultValue = "0") val sort_order: Int = 0,
)
