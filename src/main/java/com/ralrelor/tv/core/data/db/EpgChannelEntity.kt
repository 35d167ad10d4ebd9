/*
 * Stores one EPG channel name per source; the paired key lets one channel id appear under several
 * sources.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The source_id index serves per-source queries such as deleting all channels of one source.
 */
@Entity(
    tableName = "epg_channels",
    primaryKeys = ["channel_id", "source_id"],
    indices = [Index("source_id"), Index("channel_id")],
)
data class EpgChannelEntity(
    val channel_id: String,
    val source_id: String,
    val display_name: String?,
)
