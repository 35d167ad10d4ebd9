package com.ralrelor.tv.core.data.db

import androidx.room.Entity
import androidx.room.Index

/** A cached item from a connected media server. */
@Entity(
    tableName = "media_server_items",
    indices = [Index(value = ["connection_id", "library_id", "kind"]), Index(value = ["name"])],
)
/**
 * canonical_id alone is the key, so items with the same canonical_id from different connections or
 * libraries overwrite each other on insert.
 */
data class MediaServerItemEntity(
    @androidx.room.PrimaryKey val canonical_id: String,
    val connection_id: String,
    val library_id: String,
    val provider: String,
    val kind: String,
    val remote_id: String,
    val parent_remote_id: String,
    val name: String,
    val overview: String,
    val year: Int?,
    val poster_url: String?,
    val container: String?,
    val sort_index: Int,
    // Server rating, null when there is none.
    val rating: Double? = null,
)
