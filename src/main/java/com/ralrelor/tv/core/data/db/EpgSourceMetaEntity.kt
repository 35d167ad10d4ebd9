/*
 * Room row keyed by source_id that stores one source's etag, last-modified value, content SHA-256,
 * byte length and last_ok_utc time.
 */
package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "epg_source_meta")
data class EpgSourceMetaEntity(
    @PrimaryKey val source_id: String,
    val etag: String? = null,
    val last_modified: String? = null,
    val content_sha256: String? = null,
    val byte_length: Long = 0L,
    val last_ok_utc: Long = 0L,
)
