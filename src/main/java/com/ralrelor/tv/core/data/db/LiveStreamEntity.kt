/*
 * Room table of live channels, keyed by library and stream id so one stream id can appear in
 * several libraries; the composite indices serve per-library or per-category lookups ordered by
 * sort_order, then name.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.Index

/** IPTV Xtream live channels. */
@Entity(
    tableName = "live_streams",
    primaryKeys = ["library_id", "stream_id"],
    indices = [
        Index(value = ["library_id"]),
        Index(value = ["category_id"]),
        Index(value = ["library_id", "sort_order", "name"]),
        Index(value = ["library_id", "category_id", "sort_order", "name"]),
    ],
)
/**
 * sort_order defaults to 0, so rows inserted without it tie on that column and the composite
 * indices then order them by name.
 */
data class LiveStreamEntity(
    val library_id: String,
    val playlist_id: String?,
    val stream_id: Long,
    val name: String,
    val stream_icon: String?,
    val category_id: Long?,
    val epg_channel_id: String?,
    val container_extension: String?,
    val direct_source: String?,
    val tv_archive: Int = 0,
    val tv_archive_duration: Long? = null,
    val raw_json: String = "",
    val sort_order: Int = 0,
)
