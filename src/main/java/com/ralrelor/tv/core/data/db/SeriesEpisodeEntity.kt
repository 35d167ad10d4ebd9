package com.ralrelor.tv.core.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * An episode's season row must exist first, or the insert fails the foreign key check. Deleting a
 * season deletes its episodes. The index begins with the foreign key columns, so season lookups
 * and cascades avoid full scans.
 */
@Entity(
    tableName = "series_episodes",
    primaryKeys = ["library_id", "series_id", "episode_id"],
    foreignKeys = [
        ForeignKey(
            entity = SeriesSeasonEntity::class,
            parentColumns = ["library_id", "series_id", "season_number"],
            childColumns = ["library_id", "series_id", "season_number"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["library_id", "series_id", "season_number", "sort_order", "episode_num"]),
    ],
)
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
