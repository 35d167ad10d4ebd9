/*
 * Room table row holding one guide program for a channel, timed by the start_utc and end_utc
 * longs, with an optional source id and priority.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index leads with channel_id and then start_utc, so lookups for one channel that
 * are ordered or ranged by start time can use it.
 */
@Entity(
    tableName = "epg_programs",
    indices = [
        Index(value = ["channel_id", "start_utc"]),
        Index(value = ["start_utc", "end_utc"]),
        Index("end_utc"),
        Index("source_id"),
    ],
)
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val channel_id: String,
    val title: String,
    val description: String?,
    val start_utc: Long,
    val end_utc: Long,
    val source_id: String? = null,
    val priority: Int = 0,
)
