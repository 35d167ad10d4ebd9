package com.ralrelor.tv.core.data.db

import androidx.room.Entity

/**
 * The composite key lets one channel id appear once per EPG source.
 */
@Entity(tableName = "epg_channel", primaryKeys = ["channel_id", "source_id"])
data class EpgChannelEntity(
    val channel_id: String,
    val source_id: String,
    val display_name: String?,
)
